/*
 * Drives alert creation end to end against the portal replacement and checks what the portal
 * stores, then calls ApiCall.addAlert directly to check its request format and its repeat guard.
 * The main test goes through the route screen, a stop, the alert button, the push permission
 * dialog, the day list and the time picker. It then reads the alert back from the portal and from
 * the alerts screen. Each test waits over a second before adding an alert, because addAlert drops
 * a second call made within one second by wall clock.
 */
package com.eltedex.rtpi;

import static com.eltedex.rtpi.AppTestSupport.idleUntil;
import static com.eltedex.rtpi.RouteScreenJobTest.openRoute;
import static com.eltedex.rtpi.RouteScreenJobTest.stopMarker;
import static com.eltedex.rtpi.RouteScreenJobTest.tap;
import static com.eltedex.rtpi.RouteScreenJobTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.widget.ListView;

import com.androidmapsextensions.GoogleMap;
import com.eltedex.rtpi.controller.ApiCall;
import com.eltedex.rtpi.controller.SimpleResponseHandler;
import com.eltedex.rtpi.fragments.AlertsListFragment;
import com.eltedex.rtpi.fragments.LandingMapFragment;
import com.eltedex.rtpi.tools.Storage;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.PortalServer;

/** Create an alert from the route screen. */
@RunWith(RobolectricTestRunner.class)
public class CreateAlertJobTest {

    @After
    public void leaveTheApp() {
        // Runs after each test, passed or failed, so every test starts from an activity of its
        // own.
        AppTestSupport.finish();
    }

    @Test
    public void createsAnAlertForMondayAndFridayAt0705FromARoutesStop() {
        MainActivity activity = AppTestSupport.launch();
        // The uid is the key under which the portal replacement files this device's user and its
        // alerts.
        String uid = Storage.getInstance().getString("uid");
        // Called after launch only to get the portal replacement, whose stored users and alerts
        // the test reads.
        PortalServer portal = AppTestSupport.portal();
        // the start-up push question, answered no
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        sleepPastTheGuard();
        // openRoute returns the route screen's map, and stop 1005 is tapped on it to open the
        // panel holding the alert button.
        GoogleMap map = openRoute(activity, "Front Street");
        tap(activity, stopMarker(map, 1005));
        activity.currentFragment.getView().findViewById(R.id.alert_button).performClick();
        // Asking for an alert first asks for push permission; answering yes registers a token with
        // the portal before the day list appears.
        AlertDialog push = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.allow_push_message), shadowOf(push).getMessage().toString());
        push.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> portal.userOf(uid).has("gcmToken"));

        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.select_day), shadowOf(days).getTitle().toString());
        // Pressing OK with no day chosen must keep the same day dialog open rather than moving on
        // to the time picker.
        days.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(days.isShowing());
        assertSame(days, ShadowDialog.getLatestDialog());
        ListView dayList = days.getListView();
        // Rows 0 and 4 are picked; the stored days MONDAY|FRIDAY show these are Monday and Friday.
        dayList.performItemClick(dayList.getChildAt(0), 0, 0);
        dayList.performItemClick(dayList.getChildAt(4), 4, 4);
        days.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker is set to 7:05, which the portal receives zero-padded as 07:05.
        time.updateTime(7, 5);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();

        // The alert reaches the portal asynchronously, so the looper is idled until exactly one is
        // stored.
        idleUntil(() -> portal.alertsOf(uid).size() == 1);
        JsonObject alert = portal.alertsOf(uid).get(0);
        assertEquals(1005, alert.getAsJsonObject("stop").get("id").getAsInt());
        assertEquals(1, alert.getAsJsonObject("route").get("id").getAsInt());
        assertEquals("07:05", alert.get("time").getAsString());
        // Days arrive upper case and joined by a bar, in list order.
        assertEquals("MONDAY|FRIDAY", alert.get("days").getAsString());

        // the alerts screen lists it
        activity.onBackPressed();
        // The second back press leaves the route screen for the landing map; the first one closed
        // the stop.
        activity.onBackPressed();
        idleUntil(() -> activity.currentFragment instanceof LandingMapFragment && activity.currentFragment.isResumed());
        activity.getActionBar().getCustomView().findViewById(R.id.left_drawer_toggle).performClick();
        ListView drawer = activity.findViewById(R.id.left_drawer_list);
        // Row 2 of the drawer opens the alerts list, which loads from the portal, hence the wait
        // for the row text in 12-hour form.
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        idleUntil(() -> activity.currentFragment instanceof AlertsListFragment
                && texts(activity.currentFragment.getView()).contains("Every Mon, Fri at 07:05 AM"));
        // The row names both the stop and the route.
        assertTrue(texts(activity.currentFragment.getView()).contains("Central Square on Front Street"));
    }

    @Test
    public void addAlertSendsNestedIdsTheTimeAsHHmmAndUpperCaseDays() {
        AppTestSupport.launch();
        String uid = Storage.getInstance().getString("uid");
        List<JSONObject> answers = new ArrayList<>();
        sleepPastTheGuard();

        // The days go in lower case and must come out upper case; hour 9 and minute 0 must be
        // padded to 09:00.
        ApiCall.addAlert(1031, 4, "tuesday|sunday", 9, 0, handler(answers));
        idleUntil(() -> answers.size() == 1);

        JsonObject alert = AppTestSupport.portal().alertsOf(uid).get(0);
        assertEquals(1031, alert.getAsJsonObject("stop").get("id").getAsInt());
        assertEquals(4, alert.getAsJsonObject("route").get("id").getAsInt());
        assertEquals("09:00", alert.get("time").getAsString());
        assertEquals("TUESDAY|SUNDAY", alert.get("days").getAsString());
    }

    @Test
    public void addAlertIgnoresASecondCallWithinOneSecond() {
        AppTestSupport.launch();
        String uid = Storage.getInstance().getString("uid");
        PortalServer portal = AppTestSupport.portal();
        List<JSONObject> answers = new ArrayList<>();
        sleepPastTheGuard();

        ApiCall.addAlert(1005, 1, "MONDAY", 8, 15, handler(answers));
        ApiCall.addAlert(1005, 1, "MONDAY", 8, 15, handler(answers));
        // The second identical call falls inside the one-second guard, so the portal must end with
        // one alert and no failure is reported.
        idleUntil(() -> answers.size() == 1);
        sleepPastTheGuard();
        assertEquals(1, portal.alertsOf(uid).size());

        // After another second has passed, a different alert (route 2, 17:30) is accepted, giving
        // a second answer and a second stored alert.
        ApiCall.addAlert(1005, 2, "FRIDAY", 17, 30, handler(answers));
        idleUntil(() -> answers.size() == 2);
        assertEquals(2, portal.alertsOf(uid).size());
        assertEquals("17:30", portal.alertsOf(uid).get(1).get("time").getAsString());
    }

    /** Lets a second pass since any earlier alert of this run (the guard reads the wall clock). */
    private static void sleepPastTheGuard() {
        try {
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Collects each success answer; a failure answer fails the test from inside the handler.
     */
    private static SimpleResponseHandler handler(List<JSONObject> answers) {
        return new SimpleResponseHandler() {
            @Override
            public void success(JSONObject json) {
                answers.add(json);
            }

            @Override
            public void fail(String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        };
    }

    /**
     * A local shadowOf that casts to AlertDialog, so the title and message can be read from the
     * dialog shadow.
     */
    private static org.robolectric.shadows.ShadowAlertDialog shadowOf(Dialog dialog) {
        return org.robolectric.Shadows.shadowOf((AlertDialog) dialog);
    }
}
