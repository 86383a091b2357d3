/*
 * Checks app start-up: registration with the portal and the stored uid, the theme colours kept
 * from the configuration, the drawer entries, the splash view and the landing map. Every test but
 * one launches through AppTestSupport; the exception builds the activity directly while the portal
 * is unreachable. Configuration edits and reachability changes are undone in finally blocks, so
 * later launches see the usual data.
 */
package com.eltedex.rtpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.eltedex.rtpi.fragments.LandingMapFragment;
import com.eltedex.rtpi.fragments.SettingsInfoFragment;
import com.eltedex.rtpi.model.Configuration;
import com.eltedex.rtpi.tools.Storage;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.PortalServer;

/** Start-up (splash, registration, configuration, drawer, landing map). */
@RunWith(RobolectricTestRunner.class)
public class StartUpJobTest {

    /**
     * The request line under which the registration call appears in portal.requests.
     */
    private static final String REGISTER = "POST /portal/native/users/register";

    @Test
    public void firstStartRegistersStoresTheConfigurationAndShowsTheLandingMap() {
        MainActivity activity = AppTestSupport.launch();

        String uid = Storage.getInstance().getString("uid");
        // The uid stored on first start must be one the portal has registered.
        assertNotNull(AppTestSupport.portal().userOf(uid));
        // The colours from the configuration's theme are kept as ARGB ints; the drawer colour has
        // a partial alpha of 0xCC.
        assertEquals(0xFF1565C0, Configuration.getInstance().getNavButtonsColor());
        assertEquals(0xCC263238, Configuration.getInstance().getLeftDrawerBgColor());
        assertEquals(Arrays.asList("Ride", "Announcements", "My Alerts", "Plan My Trip", "Settings & Info"),
                drawerNames(activity));
        View splash = splash(activity);
        assertEquals("Riverton Transit", ((TextView) splash.findViewById(R.id.text)).getText().toString());
        // Once the landing map is up, the splash is still in the window but not shown.
        assertFalse(splash.isShown());
        assertTrue(activity.currentFragment instanceof LandingMapFragment);
    }

    @Test
    public void aSecondStartReusesTheStoredUid() {
        PortalServer portal = AppTestSupport.portal();
        AppTestSupport.launch();
        String uid = Storage.getInstance().getString("uid");
        // The number of registrations after the first launch; a second launch must not add to it.
        long registrations = countRequests(portal, REGISTER);

        MainActivity second = AppTestSupport.launch();

        assertEquals(registrations, countRequests(portal, REGISTER));
        assertEquals(uid, Storage.getInstance().getString("uid"));
        assertTrue(second.currentFragment instanceof LandingMapFragment);
    }

    @Test
    public void thePortalDownGivesAnErrorMessage() throws Exception {
        AppTestSupport.portal();
        // With the portal unreachable, start-up must show a toast and stay on the splash.
        AppTestSupport.setPortalReachable(false);
        try {
            // Built and set up with Robolectric directly, leaving start-up to run against the
            // unreachable portal.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AppTestSupport.idleUntil(() -> "Error happened".equals(ShadowToast.getTextOfLatestToast()));
            // The activity must not finish on the error.
            assertFalse(activity.isFinishing());
            assertTrue(splash(activity).isShown());
        } finally {
            AppTestSupport.setPortalReachable(true);
        }
    }

    @Test
    public void aConfigurationWithoutThemeKeepsTheStoredColours() throws Exception {
        AppTestSupport.launch();
        // A deep copy, so removing theme leaves the portal's own configuration unchanged.
        JsonObject configuration = AppTestSupport.portal().data.getAsJsonObject("configuration").deepCopy();
        configuration.remove("theme");
        configuration.addProperty("navLogoText", "Riverton Buses");

        // Storing a configuration without theme must still store its other keys, such as
        // navLogoText, and keep the colours from the first launch.
        Configuration.getInstance().store(new JSONObject(configuration.toString()));

        assertEquals("Riverton Buses", Storage.getInstance().getString("navLogoText"));
        assertEquals(0xFF1565C0, Configuration.getInstance().getNavButtonsColor());
        assertEquals(0xCC263238, Configuration.getInstance().getLeftDrawerBgColor());
    }

    @Test
    public void aDisabledEntryIsLeftOutAndARowOpensItsScreen() {
        // Menu entry 3 is Plan My Trip; it is disabled for this launch only.
        JsonObject planTrip = AppTestSupport.portal().data.getAsJsonObject("configuration")
                .getAsJsonArray("menu").get(3).getAsJsonObject();
        planTrip.addProperty("enabled", false);
        MainActivity activity;
        try {
            activity = AppTestSupport.launch();
        } finally {
            // Re-enabled right after launch, by which time the menu has been read.
            planTrip.addProperty("enabled", true);
        }
        assertEquals(Arrays.asList("Ride", "Announcements", "My Alerts", "Settings & Info"), drawerNames(activity));

        activity.findViewById(R.id.left_drawer_toggle).performClick();
        ListView list = activity.findViewById(R.id.left_drawer_list);
        // With Plan My Trip left out, row 3 is Settings & Info.
        list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
        AppTestSupport.idleUntil(() -> activity.currentFragment instanceof SettingsInfoFragment);
    }

    private static List<String> drawerNames(MainActivity activity) {
        ListView list = activity.findViewById(R.id.left_drawer_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built from the adapter, so rows that are not on screen are read too.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.item_name)).getText().toString());
        }
        return names;
    }

    /** The splash is the last view added to the window's root. */
    static View splash(MainActivity activity) {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        // Reads the last child of the decor view's root.
        return root.getChildAt(root.getChildCount() - 1);
    }

    private static long countRequests(PortalServer portal, String request) {
        // Holds the list's lock while streaming, so an append from the portal side cannot happen
        // in the middle of the count.
        synchronized (portal.requests) {
            return portal.requests.stream().filter(request::equals).count();
        }
    }
}
