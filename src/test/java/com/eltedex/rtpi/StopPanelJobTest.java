/*
 * Tests the stop panel that appears when a stop marker is tapped: one row per route through the
 * stop, each with a ViewPager of arrival pages, plus a favourite heart. The tests tap markers on
 * the landing map, wait until the expected number of rows are shown, and read names and times
 * through the text, pagers and soonest helpers. Refreshing is checked by moving the portal's clock
 * with advance and by reading each row's private mUpdateTimer through reflection. Other tests call
 * ParserUtil.parseArrivals and Storage's favourite methods directly, and @Before clears
 * ModelStorage's cached favourite stops so that no test sees another's.
 */
package com.eltedex.rtpi;

import static com.eltedex.rtpi.AppTestSupport.idleUntil;
import static com.eltedex.rtpi.AppTestSupport.landingMap;
import static com.eltedex.rtpi.AppTestSupport.stopMarker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltedex.rtpi.controller.SubscribeController;
import com.eltedex.rtpi.controller.SubscribeType;
import com.eltedex.rtpi.fragments.LandingMapFragment;
import com.eltedex.rtpi.fragments.RouteFragment;
import com.eltedex.rtpi.fragments.RoutesArrivalsListFragment;
import com.eltedex.rtpi.fragments.SettingsInfoFragment;
import com.eltedex.rtpi.fragments.RoutesArrivalsListFragment.ArrivalsPagerAdapter;
import com.eltedex.rtpi.model.Arrival;
import com.eltedex.rtpi.model.Configuration;
import com.eltedex.rtpi.model.Stop;
import com.eltedex.rtpi.tools.LocationHelper;
import com.eltedex.rtpi.tools.ModelStorage;
import com.eltedex.rtpi.tools.ParserUtil;
import com.eltedex.rtpi.tools.Storage;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PortalServer;

/** Tapping a stop marker shows its routes with their arrivals; the heart keeps it. */
@RunWith(RobolectricTestRunner.class)
public class StopPanelJobTest {

    @Before
    public void freshProcess() {
        // Setting the cache to null makes the next read come from storage, as after a process
        // restart.
        ModelStorage.getInstance().mFavoriteStops = null;
    }

    @Test
    public void stopMarkerTapShowsItsRoutesWithArrivalsAndTheHeartKeepsIt() throws InterruptedException {
        MainActivity activity = AppTestSupport.launch();
        // Stop 1014 must be on the landing map before it can be tapped.
        idleUntil(() -> stopMarker(landingMap(activity), 1014) != null);
        AppTestSupport.tapMarker(activity, stopMarker(landingMap(activity), 1014));
        View panel = activity.findViewById(R.id.data_placement);
        // Hillcrest & Oak: Hill Road (route 2) and Oak Crosstown (route 3) pass there
        idleUntil(() -> panel.isShown() && loaded(pagers(panel), 2));
        List<ViewPager> rows = pagers(panel);

        assertEquals("Hillcrest & Oak", text(panel, R.id.stop_name));
        // The info button shows the stop's number with a leading #.
        assertEquals("#2581", text(panel, R.id.stop_info_button));
        assertEquals("0.5 miles away", text(panel, R.id.miles_count));
        // Starts at -1, below any non-negative secondsToArrival, so the first row always passes
        // the order check.
        int previousFirst = -1;
        for (ViewPager row : rows) {
            ArrivalsPagerAdapter arrivals = (ArrivalsPagerAdapter) row.getAdapter();
            // The row's route is taken from the pattern of its first arrival.
            int routeId = arrivals.getItem(0).pattern.id;
            assertEquals(routeId == 2 ? "Hill Road" : "Oak Crosstown", text((View) row.getParent(), R.id.name));
            // the route's live vehicles, soonest first; the rows by their soonest arrival
            assertEquals(Set.of(routeId == 2 ? "1404" : "1406", routeId == 2 ? "1405" : "1407"),
                    Set.of(arrivals.getItem(0).vehicle.name, arrivals.getItem(1).vehicle.name));
            // Within a row, page 0 is no later than page 1.
            assertTrue(arrivals.getItem(0).secondsToArrival <= arrivals.getItem(1).secondsToArrival);
            // Across rows, each row's soonest arrival is no earlier than that of the row above.
            assertTrue(previousFirst <= arrivals.getItem(0).secondsToArrival);
            previousFirst = arrivals.getItem(0).secondsToArrival;
            // Page 0 shows 'Bus ' plus the vehicle name of arrival 0.
            assertEquals("Bus " + arrivals.getItem(0).vehicle.name, text(row.getChildAt(0), R.id.bus_route_name));
        }

        // 20 s on, with the portal's clock moved on: each row shows the new answer on the page kept
        String swiped = text((View) rows.get(0).getParent(), R.id.name);
        rows.get(0).setCurrentItem(1);
        // The minutes each row shows now, used to recognise when every row shows a new answer.
        Map<String, String> before = soonest(rows);
        PortalServer portal = AppTestSupport.portal();
        // Moves the portal's clock on by 150 s, so every arrival it answers with changes.
        portal.advance(150_000);
        try {
            Thread.sleep(20_000); // the rows' refresh timer runs on the real clock
            // Done when both rows show a route-and-minutes pair that differs from every pair
            // before.
            idleUntil(() -> loaded(pagers(panel), 2)
                    && soonest(pagers(panel)).entrySet().stream().noneMatch(before.entrySet()::contains));
            for (ViewPager row : pagers(panel)) {
                Arrival shown = ((ArrivalsPagerAdapter) row.getAdapter()).getItem(0);
                // The portal's current soonest arrival for this route at stop 1014.
                int now = portal.arrivals(1014, shown.pattern.id).get(0).getAsJsonObject().get("secondsToArrival").getAsInt();
                // the portal's soonest now, unless that bus has just passed the stop
                assertTrue(Math.abs(now - shown.secondsToArrival) <= 5 || shown.secondsToArrival <= 5);
                // Only the swiped row stays on page 1; the other row stays on page 0.
                assertEquals(text((View) row.getParent(), R.id.name).equals(swiped) ? 1 : 0, row.getCurrentItem());
            }
        } finally {
            // Puts the clock back, so later tests see the usual arrivals.
            portal.advance(-150_000);
        }

        View heart = panel.findViewById(R.id.favorite_button);
        // The heart toggles: one tap selects it and stores the stop as a favourite, and a second
        // tap removes it.
        heart.performClick();
        assertTrue(heart.isSelected());
        assertTrue(Storage.getInstance().isStopFavorite(1014));
        heart.performClick();
        assertFalse(Storage.getInstance().isStopFavorite(1014));

        activity.onBackPressed();
        idleUntil(() -> !panel.isShown());
        AppTestSupport.settle();
    }

    @Test
    public void scheduledArrivalShowsNoBus() {
        MainActivity activity = AppTestSupport.launch();
        idleUntil(() -> stopMarker(landingMap(activity), 1013) != null);
        // the user pans to the campus: Campus Library is on Campus Loop only, which runs no live bus
        landingMap(activity).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.4365, -79.975), 15));
        // Stop 1027 is drawn only once the camera shows the campus.
        idleUntil(() -> stopMarker(landingMap(activity), 1027) != null);
        AppTestSupport.tapMarker(activity, stopMarker(landingMap(activity), 1027));
        View panel = activity.findViewById(R.id.data_placement);
        idleUntil(() -> panel.isShown() && loaded(pagers(panel), 1));
        List<ViewPager> rows = pagers(panel);

        View page = rows.get(0).getChildAt(0);
        // With no live vehicle, the page shows 'Scheduled', swaps the bus icon for the schedule
        // icon and sets the load text to GONE.
        assertEquals("Scheduled", text(page, R.id.bus_route_name));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.bus_icon).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.schedule_icon).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.passenger_load_text).getVisibility());
        Arrival arrival = ((ArrivalsPagerAdapter) rows.get(0).getAdapter()).getItem(0);
        assertTrue(arrival.scheduledPrediction);
        assertEquals("Campus Loop", arrival.pattern.name);

        activity.onBackPressed();
        idleUntil(() -> !panel.isShown());
        AppTestSupport.settle();
    }

    @Test
    public void aPageOpensTheRouteOfItsRowAfterTheRowsAreSorted() {
        PortalServer portal = AppTestSupport.portal();
        // a time when Oak Crosstown, listed after Hill Road, comes first: its answer moves it up
        long shift = 0;
        // Steps the clock on in 30 s steps until Oak Crosstown (route 3) is at least 120 s away
        // and at least 120 s ahead of Hill Road (route 2). For example, 200 s against 400 s ends
        // the loop, which leaves a two-minute margin.
        while (soonest(portal, 3) < 120 || soonest(portal, 3) + 120 > soonest(portal, 2)) {
            portal.advance(30_000);
            // shift adds up the steps, so finally can undo them.
            shift += 30_000;
        }
        try {
            MainActivity activity = AppTestSupport.launch();
            idleUntil(() -> stopMarker(landingMap(activity), 1014) != null);
            portal.delayMillis = 300; // the answers come apart, each row laid out on its own
            AppTestSupport.tapMarker(activity, stopMarker(landingMap(activity), 1014));
            View panel = activity.findViewById(R.id.data_placement);
            // Waits until the sort has moved Oak Crosstown to the top.
            idleUntil(() -> panel.isShown() && loaded(pagers(panel), 2)
                    && text((View) pagers(panel).get(0).getParent(), R.id.name).equals("Oak Crosstown"));
            View hillRoad = pagers(panel).get(1);
            assertEquals("Hill Road", text((View) hillRoad.getParent(), R.id.name));
            ((ViewPager) hillRoad).getChildAt(0).performClick();
            idleUntil(() -> activity.currentFragment instanceof RouteFragment && activity.currentFragment.isResumed());
            assertEquals("Hill Road", text(activity.getActionBar().getCustomView(), R.id.title));
        } finally {
            portal.delayMillis = 0;
            // The clock goes back by the whole shift.
            portal.advance(-shift);
        }
        AppTestSupport.settle();
    }

    @Test
    public void rowRefreshStopsWithItsRowAndStartsAgainWhenTheMapComesBack() {
        MainActivity activity = AppTestSupport.launch();
        idleUntil(() -> stopMarker(landingMap(activity), 1014) != null);
        // The stop's model object, needed to force an update of its routes.
        Stop hillcrest = (Stop) stopMarker(landingMap(activity), 1014).getData();
        AppTestSupport.tapMarker(activity, stopMarker(landingMap(activity), 1014));
        View panel = activity.findViewById(R.id.data_placement);
        // Waits until every row has a running timer.
        idleUntil(() -> panel.isShown() && loaded(pagers(panel), 2) && !timers(rows(activity)).contains(null));
        // the stop's routes answered again: the rows they replace stop refreshing
        List<?> replaced = rows(activity);
        // forceUpdate asks for the stop's routes again, which replaces the list of rows.
        SubscribeController.getInstance().forceUpdate(SubscribeType.STOP_ROUTES, hillcrest);
        // A new list object marks the replacement.
        idleUntil(() -> rows(activity) != replaced && loaded(pagers(panel), 2));
        // Both replaced rows must have had their timers set back to null.
        assertEquals(Arrays.asList(null, null), timers(replaced));
        activity.onBackPressed();
        idleUntil(() -> !panel.isShown());

        // Hill Rd & Pine has one route: its row refreshes again once the map is back from another screen
        AppTestSupport.tapMarker(activity, stopMarker(landingMap(activity), 1013));
        // Stop 1013 has a single row, and its timer must be running.
        idleUntil(() -> panel.isShown() && loaded(pagers(panel), 1) && timers(rows(activity)).get(0) != null);
        // After another screen is opened and back returns to the map, the row must have a timer
        // again.
        AppTestSupport.openDrawerRow(activity, "Settings & Info");
        idleUntil(() -> activity.currentFragment instanceof SettingsInfoFragment && activity.currentFragment.isResumed());
        activity.onBackPressed();
        idleUntil(() -> activity.currentFragment instanceof LandingMapFragment && activity.currentFragment.isResumed());
        assertNotNull(timers(rows(activity)).get(0));
        activity.onBackPressed();
        idleUntil(() -> !panel.isShown());
        AppTestSupport.settle();
    }

    @Test
    public void arrivalsWithoutVehicleOrPatternAreDropped() throws Exception {
        // Four arrivals: a full one, one without a vehicle, one without a pattern, and a scheduled
        // one with vehicle id 0 and an empty name.
        JSONArray json = new JSONArray("["
                + "{'vehicle': {'id': 1405, 'name': '1405', 'passengerLoad': 0.5}, 'pattern': {'id': 2, 'name': 'Hill Road',"
                + " 'direction': 'Northbound'}, 'capacity': 60, 'secondsToArrival': 300, 'schedulePrediction': false},"
                + "{'pattern': {'id': 2, 'name': 'Hill Road'}, 'secondsToArrival': 400},"
                + "{'vehicle': {'id': 1404, 'name': '1404'}, 'secondsToArrival': 500},"
                + "{'vehicle': {'id': 0, 'name': ''}, 'pattern': {'id': 5, 'name': 'Campus Loop'},"
                + " 'secondsToArrival': 600, 'schedulePrediction': true}]");
        List<Arrival> arrivals = ParserUtil.parseArrivals(json);
        // The two missing a vehicle or a pattern are dropped; the scheduled one with vehicle id 0
        // is kept.
        assertEquals(2, arrivals.size());
        Arrival live = arrivals.get(0);
        assertEquals("1405", live.vehicle.name);
        // The vehicle's routeId comes from the pattern id, and its capacity from the arrival's own
        // capacity.
        assertEquals(2, live.vehicle.routeId);
        assertEquals(60, live.vehicle.capacity);
        assertEquals("Northbound", live.pattern.direction);
        assertEquals(300, live.secondsToArrival);
        // schedulePrediction in the JSON is read into scheduledPrediction.
        assertFalse(live.scheduledPrediction);
        assertTrue(arrivals.get(1).scheduledPrediction);
        assertEquals(5, arrivals.get(1).pattern.id);
    }

    @Test
    public void favouritesAreAddedRemovedAndKeptInStorage() {
        // Initialised by hand, since this test never launches the app.
        LocationHelper.initialize();
        SubscribeController.initialize(ModelStorage.getInstance());
        Configuration.initialize(Storage.getInstance());
        Storage storage = Storage.getInstance();
        Stop stop = new Stop(1014, 2581, 2581, "Hillcrest & Oak", 2, 40.448, -79.9959);
        assertFalse(storage.isStopFavorite(1014));

        // stored twice: two entries, both kept after a restart
        storage.addFavoriteStop(stop);
        storage.addFavoriteStop(stop);
        assertTrue(storage.isStopFavorite(1014));
        assertFalse(storage.isStopFavorite(1013));
        // With the cache cleared, the next read comes from storage.
        ModelStorage.getInstance().mFavoriteStops = null;
        assertEquals(2, storage.getFavoriteStops().size());
        // Index 1 exists only because the duplicate entry was kept.
        assertEquals("Hillcrest & Oak", storage.getFavoriteStops().get(1).name);

        // one removal takes out both
        storage.removeFavoriteStop(1014);
        assertFalse(storage.isStopFavorite(1014));
        assertTrue(storage.getFavoriteStops().isEmpty());
        ModelStorage.getInstance().mFavoriteStops = null;
        assertTrue(storage.getFavoriteStops().isEmpty());

        // one added after a restart, before any read, joins those stored before it
        storage.addFavoriteStop(stop);
        ModelStorage.getInstance().mFavoriteStops = null;
        // Adding a stop before any read must keep what storage already holds, so there are two
        // stops, 1014 among them.
        storage.addFavoriteStop(new Stop(1013, 2544, 2544, "Hill Rd & Cedar St", 1, 40.444, -79.9959));
        assertEquals(2, storage.getFavoriteStops().size());
        assertTrue(storage.isStopFavorite(1014));
    }

    /** The arrival pagers of the route rows under the view, in list order. */
    private static List<ViewPager> pagers(View view) {
        List<ViewPager> found = new ArrayList<>();
        // Only pagers with id arrivals_pager count, and the search does not go into a matched
        // pager.
        if (view instanceof ViewPager && view.getId() == R.id.arrivals_pager) {
            found.add((ViewPager) view);
        } else if (view instanceof ViewGroup) {
            // Going depth-first over the children keeps the pagers in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(pagers(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /** The route rows of the stop panel's list. */
    private static List<?> rows(MainActivity activity) {
        try {
            // mPatternArrivals is private, so it is read by reflection from the fragment tagged
            // routes_list_on_map.
            Field rows = RoutesArrivalsListFragment.class.getDeclaredField("mPatternArrivals");
            rows.setAccessible(true);
            return (List<?>) rows.get(activity.getSupportFragmentManager().findFragmentByTag("routes_list_on_map"));
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test with an AssertionError instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /** Each row's refresh timer, null where it is stopped. */
    private static List<Object> timers(List<?> rows) {
        List<Object> timers = new ArrayList<>();
        try {
            for (Object row : rows) {
                // Looked up on each row's runtime class, since the rows' type is not named here.
                Field timer = row.getClass().getDeclaredField("mUpdateTimer");
                timer.setAccessible(true);
                timers.add(timer.get(row));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return timers;
    }

    /** Each row's route name with the minutes its first page shows. */
    private static Map<String, String> soonest(List<ViewPager> rows) {
        // toMap throws on a duplicate route name, so two rows for the same route would fail the
        // test.
        return rows.stream().collect(Collectors.toMap(row -> text((View) row.getParent(), R.id.name),
                row -> text(row.getChildAt(0), R.id.arrival_in)));
    }

    /** The seconds to the soonest arrival of the route at Hillcrest & Oak, by the portal's clock. */
    private static int soonest(PortalServer portal, int routeId) {
        // Takes the portal's first arrival for the route as its soonest.
        return portal.arrivals(1014, routeId).get(0).getAsJsonObject().get("secondsToArrival").getAsInt();
    }

    private static boolean loaded(List<ViewPager> rows, int count) {
        // True only when there are exactly count pagers and all of them are shown.
        return rows.size() == count && rows.stream().allMatch(View::isShown);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
