/*
 * Fills in the trip planner screen reached from the drawer and checks the web page address it
 * opens, read from the WebView's last loaded URL. One test sets both addresses, an arrival time of
 * 08:15 and arrive mode. The other covers the current-location button, clearing, the warning for
 * an empty destination, and the home coordinates used as the start when no device location is
 * known.
 */
package com.eltedex.rtpi;

import static com.eltedex.rtpi.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.eltedex.rtpi.fragments.PlanTripFragment;
import com.eltedex.rtpi.fragments.WebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Plan a trip. */
@RunWith(RobolectricTestRunner.class)
public class PlanTripJobTest {

    @Test
    public void plansTripArrivingAtChosenTime() {
        MainActivity activity = AppTestSupport.launch();
        View screen = openPlanTrip(activity);
        assertEquals("Plan My Trip", title(activity));
        // Depart is the mode selected when the screen opens.
        assertTrue(screen.findViewById(R.id.depart_button).isSelected());

        ((TextView) screen.findViewById(R.id.from_address_field)).setText("100 Front Street, Riverton");
        ((TextView) screen.findViewById(R.id.to_address_field)).setText("Riverton University, College Avenue");
        // Tapping the time text opens a time picker whose result is written back as HH:mm.
        screen.findViewById(R.id.date_time_text).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(8, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("08:15", ((TextView) screen.findViewById(R.id.date_time_text)).getText().toString());
        screen.findViewById(R.id.arrive_button).performClick();
        // Depart and arrive exclude each other, so selecting arrive deselects depart.
        assertFalse(screen.findViewById(R.id.depart_button).isSelected());

        Uri page = plan(activity, screen);
        assertEquals("100 Front Street, Riverton", page.getQueryParameter("saddr"));
        assertEquals("Riverton University, College Avenue", page.getQueryParameter("daddr"));
        assertEquals("08:15", page.getQueryParameter("time"));
        // Arrive mode is sent as ttype=arr.
        assertEquals("arr", page.getQueryParameter("ttype"));
        AppTestSupport.settle();
    }

    @Test
    public void currentLocationAndEmptyField() {
        MainActivity activity = AppTestSupport.launch();
        View screen = openPlanTrip(activity);
        TextView from = screen.findViewById(R.id.from_address_field);
        // Choosing current location puts a fixed label in the field and locks it against typing.
        screen.findViewById(R.id.gps_button).performClick();
        assertEquals("Current location", from.getText().toString());
        assertFalse(from.isEnabled());
        // Clear empties the field and unlocks it again.
        screen.findViewById(R.id.clear_button).performClick();
        assertEquals("", from.getText().toString());
        assertTrue(from.isEnabled());
        // Current location is chosen again so the start is the device location when the plan is
        // sent.
        screen.findViewById(R.id.gps_button).performClick();

        // the to field is empty
        screen.findViewById(R.id.plan_button).performClick();
        // With the destination empty, plan shows a warning dialog and the app stays on the
        // planner.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Please fill both fields",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(activity.currentFragment instanceof PlanTripFragment);

        ((TextView) screen.findViewById(R.id.to_address_field)).setText("Westview Mall");
        // no device location here: the home point stands for it
        assertEquals("40.441000,-79.994500", plan(activity, screen).getQueryParameter("saddr"));
        AppTestSupport.settle();
    }

    private static View openPlanTrip(MainActivity activity) {
        AppTestSupport.openDrawerRow(activity, "Plan My Trip");
        // The drawer swaps fragments asynchronously, so the test waits until the planner is
        // resumed before returning its view.
        idleUntil(() -> activity.currentFragment instanceof PlanTripFragment && activity.currentFragment.isResumed());
        return activity.currentFragment.getView();
    }

    /** Taps plan and returns the address of the page the web screen loads. */
    private static Uri plan(MainActivity activity, View screen) {
        screen.findViewById(R.id.plan_button).performClick();
        // The web screen replaces the planner, so the test waits until it is resumed before
        // reading its WebView.
        idleUntil(() -> activity.currentFragment instanceof WebFragment && activity.currentFragment.isResumed());
        WebView web = activity.currentFragment.getView().findViewById(R.id.webview);
        // The URL is parsed so callers can check single query parameters.
        return Uri.parse(shadowOf(web).getLastLoadedUrl());
    }

    private static String title(MainActivity activity) {
        return ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
    }
}
