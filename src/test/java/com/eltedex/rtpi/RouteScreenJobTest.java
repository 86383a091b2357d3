/*
 * Drives the route screen through its UI with Robolectric and checks its stops, buses, arrivals,
 * polling, data refresh, vehicle parsing, arrival rows and announcement badge. Each screen test
 * launches the app, opens a route from the routes dialog with openRoute, and then reads map
 * markers, list rows and texts through the static helpers. The helpers find views through the
 * activity's current fragment and current dialog fragment and wait with idleUntil until the UI has
 * caught up. They are package-visible because other job tests share them; @After closes the app
 * after each test.
 */
package com.eltedex.rtpi;

import static com.eltedex.rtpi.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapFragment;
import com.androidmapsextensions.Marker;
import com.eltedex.rtpi.controller.SubscribeController;
import com.eltedex.rtpi.controller.SubscribeType;
import com.eltedex.rtpi.fragments.AnnouncementFragment;
import com.eltedex.rtpi.fragments.AnnouncementsListFragment;
import com.eltedex.rtpi.fragments.LandingMapFragment;
import com.eltedex.rtpi.fragments.RouteFragment;
import com.eltedex.rtpi.fragments.RoutesDialogFragment;
import com.eltedex.rtpi.model.Arrival;
import com.eltedex.rtpi.model.Pattern;
import com.eltedex.rtpi.model.Stop;
import com.eltedex.rtpi.model.Vehicle;
import com.eltedex.rtpi.tools.ParserUtil;
import com.google.gson.JsonElement;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubs.PortalServer;

/** The route screen. Its helpers are shared with other tests. */
@RunWith(RobolectricTestRunner.class)
public class RouteScreenJobTest {

    @After
    public void leaveTheApp() {
        AppTestSupport.finish();
    }

    @Test
    public void routeScreenShowsStopsBusesArrivalsAndMovesTheBuses() {
        MainActivity activity = AppTestSupport.launch();
        GoogleMap map = openRoute(activity, "Front Street");
        // Front Street shows 9 stop markers and 3 vehicle markers, told apart by the type of each
        // marker's data.
        assertEquals(9, markers(map, Stop.class).size());
        assertEquals(3, markers(map, Vehicle.class).size());

        // Tapping the stop's marker shows its name, number and an arrivals list, which fills in
        // once the request answers.
        tap(activity, stopMarker(map, 1005));
        idleUntil(() -> arrivals(activity) != null && arrivals(activity).getCount() == 3);
        ListView arrivals = arrivals(activity);
        assertEquals("Central Square", text(activity.currentFragment.getView(), R.id.stop_name));
        assertEquals("#2248", text(activity.currentFragment.getView(), R.id.stop_info_button));
        View row = arrivals.getAdapter().getView(0, null, arrivals);
        // Any of the route's three buses may arrive first, so the name is matched by pattern.
        assertTrue(text(row, R.id.bus_route_name).matches("Bus 140[123]"));
        assertEquals("Front Street (Eastbound)", text(row, R.id.pattern_name));

        // the next 5 s poll brings the positions the portal's advanced clock gives
        PortalServer portal = AppTestSupport.portal();
        List<String> before = positions(map);
        // Moving the stub's clock changes the positions it answers with; the next poll must move
        // the markers to them.
        portal.advance(300_000);
        try {
            idleUntil(() -> !positions(map).equals(before));
            // Each bus marker is matched by vehicle id to the portal's position for route 1, to
            // within 1e-4 degrees.
            for (JsonElement v : portal.vehicles(1)) {
                Marker bus = markers(map, Vehicle.class).stream()
                        .filter(m -> ((Vehicle) m.getData()).id == v.getAsJsonObject().get("id").getAsInt())
                        .findFirst().get();
                assertEquals(v.getAsJsonObject().get("lat").getAsDouble(), bus.getPosition().latitude, 1e-4);
                assertEquals(v.getAsJsonObject().get("lon").getAsDouble(), bus.getPosition().longitude, 1e-4);
            }
        } finally {
            // The clock is set back in finally so later tests see the stub's usual positions.
            portal.advance(-300_000);
        }
    }

    @Test
    public void dataGivenAgainAfterABusTapRedrawsEachStopOnceAndKeepsTheBus() {
        MainActivity activity = AppTestSupport.launch();
        GoogleMap map = openRoute(activity, "Front Street");
        Vehicle bus = (Vehicle) markers(map, Vehicle.class).get(0).getData();
        // Tapping a bus opens its info panel, which must survive the refresh below.
        tap(activity, markers(map, Vehicle.class).get(0));
        View busPanel = activity.findViewById(R.id.bus_info_placement);
        assertEquals(View.VISIBLE, busPanel.getVisibility());

        // the route's data once more, as a later refresh would give it
        RouteFragment route = (RouteFragment) activity.currentFragment;
        // Passes the fragment's own arguments back in, as an unchanged refresh would.
        route.setData(route.getArguments().getParcelable("route"), route.getArguments().getParcelableArrayList("vehicles"),
                route.getArguments().getParcelableArrayList("stops"));
        // Only lets pending tasks run once; the condition is true at once.
        idleUntil(() -> true);
        // The same counts as before show that setting the data again replaced markers instead of
        // adding a second set.
        assertEquals(9, markers(map, Stop.class).size());
        assertEquals(3, markers(map, Vehicle.class).size());
        assertEquals(View.VISIBLE, busPanel.getVisibility());
        assertEquals("Bus " + bus.name, text(busPanel, R.id.bus_name));
    }

    @Test
    public void parseVehiclesReadsLastUpdatedOrLeavesItZero() throws Exception {
        // org.json reads unquoted keys and single quotes; the trailing 7 is not an object and must
        // be skipped, leaving 3 vehicles.
        List<Vehicle> vehicles = ParserUtil.parseVehicles(new JSONArray("[{id: 401, name: '1401', "
                + "passengerLoad: 0.42, capacity: 60, lat: 40.44, lon: -79.99, lastUpdated: '2026-03-02T08:30:15'},"
                + "{id: 402, lastUpdated: null}, {id: 403}, 7]"), 1);

        assertEquals(3, vehicles.size());
        Vehicle bus = vehicles.get(0);
        assertEquals(401, bus.id);
        // routeId comes from the second argument, not from the JSON.
        assertEquals(1, bus.routeId);
        assertEquals("1401", bus.name);
        assertEquals(0.42f, bus.passengerLoad, 0);
        assertEquals(-79.99, bus.lng, 0);
        // lastUpdated is read as a local date-time in the system zone and stored as epoch
        // milliseconds.
        assertEquals(LocalDateTime.of(2026, 3, 2, 8, 30, 15).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                bus.lastChangeTime);
        // A null lastUpdated and a missing one both leave lastChangeTime at 0.
        assertEquals(0, vehicles.get(1).lastChangeTime);
        assertEquals(0, vehicles.get(2).lastChangeTime);
    }

    @Test
    public void arrivalRowsShowMinutesHoursAndLoadRoundedUpToFivePercent() {
        MainActivity activity = AppTestSupport.launch();
        GoogleMap map = openRoute(activity, "Front Street");
        tap(activity, stopMarker(map, 1005));
        idleUntil(() -> arrivals(activity) != null && arrivals(activity).getCount() > 0);
        ListView list = arrivals(activity);

        // an update as the arrivals request would deliver it
        ArrayList<Arrival> arrivals = new ArrayList<>(List.of(arrival(401, 0.42f, 59, false),
                arrival(402, 0.40f, 60, false), arrival(403, 0f, 3900, false), arrival(0, 0f, 119, true)));
        // The update goes under the key for stop 1005 on route 1, which the shown list listens to;
        // the rows are checked straight after without an idle wait.
        SubscribeController.getInstance().sendUpdate(SubscribeType.ARRIVALS, SubscribeController.getArrivalsKey(1005, 1), arrivals);

        // 59 s shows "<1 min"; a load of 0.42 is rounded up to the next multiple of five, 45%.
        assertRow(list, 0, "Bus 1401", "<1 min", "Load: 45%");
        // 60 s is a full minute; 0.40 is already a multiple of five and stays 40%.
        assertRow(list, 1, "Bus 1402", "1 min", "Load: 40%");
        // 3900 s is 65 minutes, shown as "1 hr  5 mins" with two spaces; a load of 0 hides the
        // load text.
        assertRow(list, 2, "Bus 1403", "1 hr  5 mins", null);
        // A scheduled arrival shows "Scheduled" in place of a bus name, and 119 s still shows as 1
        // min, so minutes are rounded down.
        assertRow(list, 3, "Scheduled", "1 min", null);
        View scheduled = list.getAdapter().getView(3, null, list);
        // A scheduled row is disabled, and clicking it shows the no-prediction message instead of
        // bus details.
        assertFalse(scheduled.isEnabled());
        list.performItemClick(scheduled, 3, 3);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.no_prediction_message),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void routeAnnouncementBadgeOpensTheOneAnnouncementOrTheList() {
        MainActivity activity = AppTestSupport.launch();
        openRoute(activity, "Airport Express");
        TextView badge = activity.getActionBar().getCustomView().findViewById(R.id.second_badge_text);
        idleUntil(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        activity.getActionBar().getCustomView().findViewById(R.id.title).performClick();
        idleUntil(() -> activity.currentFragment instanceof AnnouncementFragment && activity.currentFragment.isResumed());
        assertTrue(texts(activity.currentFragment.getView()).contains("Large luggage goes in the rack behind the driver."));

        // Two back presses return from the announcement to the route and then to the landing map,
        // where the routes dialog can be opened again.
        activity.onBackPressed();
        idleUntil(() -> activity.currentFragment instanceof RouteFragment && activity.currentFragment.isResumed());
        activity.onBackPressed();
        idleUntil(() -> activity.currentFragment instanceof LandingMapFragment && activity.currentFragment.isResumed());
        openRoute(activity, "Hill Road");
        TextView hillBadge = activity.getActionBar().getCustomView().findViewById(R.id.second_badge_text);
        idleUntil(() -> hillBadge.getVisibility() == View.VISIBLE);
        assertEquals("2", hillBadge.getText().toString());
        activity.getActionBar().getCustomView().findViewById(R.id.title).performClick();
        idleUntil(() -> activity.currentFragment instanceof AnnouncementsListFragment
                && texts(activity.currentFragment.getView()).contains("Hill Road: evening service"));
        assertTrue(texts(activity.currentFragment.getView()).contains("Hill Road: stop moved"));
    }

    ////////////////////////////////////////////////////////////////////
    // helpers (also used by RoutesDialogJobTest and CreateAlertJobTest)

    /**
     * Opens the routes dialog from the landing map (or uses the one shown again there), taps the
     * route and waits for its map.
     */
    static GoogleMap openRoute(MainActivity activity, String name) {
        // The routes dialog may still be shown after going back, in which case it is used as it
        // is.
        if (!(activity.currentDialogFragment instanceof RoutesDialogFragment)) {
            activity.getActionBar().getCustomView().findViewById(R.id.routes_nav_button).performClick();
        }
        idleUntil(() -> routePosition(activity, name) >= 0);
        ListView list = routesList(activity).getWrappedList();
        int position = routePosition(activity, name);
        // getChildAt counts only visible rows, so the adapter position is turned into a child
        // index by subtracting the first visible position.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        // Also waits for the title to show the route's name, so a map left from a previous route
        // is not taken as ready.
        idleUntil(() -> map(activity) != null && !map(activity).getMarkers().isEmpty()
                && name.equals(text(activity.getActionBar().getCustomView(), R.id.title)));
        return map(activity);
    }

    static StickyListHeadersListView routesList(MainActivity activity) {
        // Null while the routes dialog is not current or its view is not yet created, which makes
        // routePosition return -1.
        return activity.currentDialogFragment instanceof RoutesDialogFragment && activity.currentDialogFragment.getView() != null
                ? activity.currentDialogFragment.getView().findViewById(R.id.sticky_list) : null;
    }

    private static int routePosition(MainActivity activity, String name) {
        StickyListHeadersListView sticky = routesList(activity);
        ListView list = sticky == null ? null : sticky.getWrappedList();
        // Stops at the last visible row, because only a visible row has a child view to click; a
        // route scrolled out of view also gives -1.
        for (int i = 0; list != null && i < list.getCount() && i - list.getFirstVisiblePosition() < list.getChildCount(); i++) {
            // Section headers are skipped; only Pattern items are routes.
            if (list.getItemAtPosition(i) instanceof Pattern && ((Pattern) list.getItemAtPosition(i)).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The route screen's map, once it is set up. */
    static GoogleMap map(MainActivity activity) {
        MapFragment fragment = mapFragment(activity);
        return fragment == null ? null : fragment.getExtendedMap();
    }

    private static MapFragment mapFragment(MainActivity activity) {
        // The route fragment's map is found by an id equal to the route's id.
        return activity.currentFragment instanceof RouteFragment ? (MapFragment) activity.getFragmentManager()
                .findFragmentById(((RouteFragment) activity.currentFragment).getRouteId()) : null;
    }

    static List<Marker> markers(GoogleMap map, Class<?> type) {
        return map.getMarkers().stream().filter(m -> type.isInstance(m.getData())).collect(Collectors.toList());
    }

    static Marker stopMarker(GoogleMap map, int stopId) {
        return markers(map, Stop.class).stream().filter(m -> ((Stop) m.getData()).id == stopId).findFirst().get();
    }

    /** Taps the route screen's map where the marker is, as a finger would. */
    static void tap(MainActivity activity, Marker marker) {
        View view = mapFragment(activity).getView();
        // The marker's map position is projected to a screen point, so the tap goes through the
        // map's own touch handling.
        Point point = map(activity).getProjection().toScreenLocation(marker.getPosition());
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        // Down and up at the same point 50 ms apart form a single tap, after which pending tasks
        // are run once.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        idleUntil(() -> true);
    }

    /** The route screen's arrival list, once a stop is shown. */
    static ListView arrivals(MainActivity activity) {
        // Expects the current fragment to have a view; returns null until the list is in it.
        return activity.currentFragment.getView().findViewById(R.id.list);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The texts of the shown text views under the view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Subtrees that are not VISIBLE are skipped, so hidden texts never match.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return texts;
        } else if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static List<String> positions(GoogleMap map) {
        return markers(map, Vehicle.class).stream().map(m -> m.getPosition().toString()).collect(Collectors.toList());
    }

    private static Arrival arrival(int busId, float load, int seconds, boolean scheduled) {
        // The bus name is 1000 plus the id, so bus 401 shows as "Bus 1401"; id 0 is used for
        // scheduled arrivals.
        return new Arrival(new Vehicle(busId, 1, String.valueOf(1000 + busId), load, 60, 0, 0, 0),
                new Pattern(0, 1, "Front Street", "Eastbound", 0, "", null), seconds, scheduled);
    }

    private static void assertRow(ListView list, int position, String name, String arrivalIn, String load) {
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(name, text(row, R.id.bus_route_name));
        assertEquals(arrivalIn, text(row, R.id.arrival_in));
        TextView loadText = row.findViewById(R.id.passenger_load_text);
        // A null expected load means the load text must be GONE, not merely empty.
        assertEquals(load == null ? View.GONE : View.VISIBLE, loadText.getVisibility());
        if (load != null) {
            assertEquals(load, loadText.getText().toString());
        }
    }
}
