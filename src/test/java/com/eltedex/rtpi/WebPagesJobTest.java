/*
 * Robolectric tests of pages that showWeb opens. One test taps stop 1006's marker on the landing
 * map, presses the schedule button in the panel, and checks the web screen's URL and title. It
 * then checks that the action bar's back button returns to the map. The other test passes a tel:
 * link and checks that a dial intent is started while the current screen stays the same.
 */
package com.eltedex.rtpi;

import static com.eltedex.rtpi.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.eltedex.rtpi.fragments.BaseFragment;
import com.eltedex.rtpi.fragments.LandingMapFragment;
import com.eltedex.rtpi.fragments.WebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Web pages and phone links. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesJobTest {

    @Test
    public void scheduleButtonOpensWebScreen() {
        MainActivity activity = AppTestSupport.launch();
        // Waits until the landing map has stop 1006's marker before tapping it.
        idleUntil(() -> AppTestSupport.stopMarker(AppTestSupport.landingMap(activity), 1006) != null);
        // stop 1006 is served by route 1 (Front Street) alone
        AppTestSupport.tapMarker(activity, AppTestSupport.stopMarker(AppTestSupport.landingMap(activity), 1006));
        View panel = activity.currentFragment.getView().findViewById(R.id.list_on_map_placement);
        // The schedule button may not exist or may still be hidden just after the tap, so both are
        // checked while waiting.
        idleUntil(() -> panel.findViewById(R.id.schedule_button) != null
                && panel.findViewById(R.id.schedule_button).getVisibility() == View.VISIBLE);

        panel.findViewById(R.id.schedule_button).performClick();
        idleUntil(() -> activity.currentFragment instanceof WebFragment && activity.currentFragment.isResumed());
        WebView web = activity.currentFragment.getView().findViewById(R.id.webview);
        // Robolectric's WebView shadow records the last URL passed to it, which is the schedule
        // page for the stop's only route.
        assertEquals("http://example.org/schedules/front-street", shadowOf(web).getLastLoadedUrl());
        assertEquals("Front Street",
                ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString());

        activity.getActionBar().getCustomView().findViewById(R.id.back).performClick();
        idleUntil(() -> activity.currentFragment instanceof LandingMapFragment && activity.currentFragment.isResumed());
        AppTestSupport.settle();
    }

    @Test
    public void telOpensDialer() {
        MainActivity activity = AppTestSupport.launch();
        BaseFragment screen = activity.currentFragment;
        // A tel: address is handed to the dialer as an ACTION_DIAL intent rather than loaded in a
        // web screen.
        activity.showWeb("tel:4125550142", "Call");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4125550142", dial.getDataString());
        // The always-true condition only gives queued work a chance to run, so a screen change
        // caused by the call would show before the next check.
        idleUntil(() -> true);
        assertSame(screen, activity.currentFragment);
        AppTestSupport.settle();
    }
}
