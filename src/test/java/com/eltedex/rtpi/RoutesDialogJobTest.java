/*
 * Drives the routes dialog end to end under Robolectric. Most tests launch the app through
 * AppTestSupport, open the dialog from the action bar's routes button and wait with idleUntil
 * until the list holds its five routes. They then read the sticky-header adapter, tap rows or the
 * show and close buttons, and check what reaches the landing map or the route screen, using the
 * map and marker helpers of RouteScreenJobTest. Two tests call PatternRequester and ParserUtil
 * directly to check how route patterns are fetched, merged and parsed.
 */
package com.eltedex.rtpi;

import static com.eltedex.rtpi.AppTestSupport.idleUntil;
import static com.eltedex.rtpi.RouteScreenJobTest.map;
import static com.eltedex.rtpi.RouteScreenJobTest.markers;
import static com.eltedex.rtpi.RouteScreenJobTest.openRoute;
import static com.eltedex.rtpi.RouteScreenJobTest.routesList;
import static com.eltedex.rtpi.RouteScreenJobTest.stopMarker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.eltedex.rtpi.fragments.BaseDialogFragment;
import com.eltedex.rtpi.fragments.LandingMapFragment;
import com.eltedex.rtpi.fragments.RouteFragment;
import com.eltedex.rtpi.model.BusRoute;
import com.eltedex.rtpi.model.Pattern;
import com.eltedex.rtpi.model.Stop;
import com.eltedex.rtpi.model.Vehicle;
import com.eltedex.rtpi.tools.ParserUtil;
import com.eltedex.rtpi.tools.PatternRequester;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubs.PortalServer;

/** The routes dialog. */
@RunWith(RobolectricTestRunner.class)
public class RoutesDialogJobTest {

    @After
    public void leaveTheApp() {
        // JUnit runs this after every test, even one that failed an assertion, so
        // AppTestSupport.finish always gets to end what the test started.
        AppTestSupport.finish();
    }

    @Test
    public void routesDialogListsRoutesUnderTheirServicesAndOpensTheRouteScreen() {
        MainActivity activity = AppTestSupport.launch();
        openRoutesDialog(activity);

        StickyListHeadersListView list = routesList(activity);
        StickyListHeadersAdapter adapter = list.getAdapter();
        // The map is compared with Map.of, so only the route-to-service pairs matter, not their
        // order. A route name seen twice would overwrite its first header.
        Map<String, String> serviceOfRoute = new LinkedHashMap<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row's header view is built fresh with a null convertView, and its text is the
            // service name the row sits under.
            serviceOfRoute.put(((Pattern) adapter.getItem(i)).name,
                    ((TextView) adapter.getHeaderView(i, null, list)).getText().toString());
        }
        assertEquals(Map.of("Front Street", "Riverton Metro Bus", "Hill Road", "Riverton Metro Bus",
                "Oak Crosstown", "Riverton Metro Bus", "Airport Express", "Riverton Express",
                "Campus Loop", "University Shuttles"), serviceOfRoute);
        // The first adapter row is expected to be Front Street, and its colour bar must hold the
        // route colour as an opaque ARGB int.
        View frontStreet = adapter.getView(0, null, list);
        assertEquals(0xFFD32F2F, ((ColorDrawable) frontStreet.findViewById(R.id.color_bar).getBackground()).getColor());

        // The dialog is kept in a local because currentDialogFragment is expected to become null
        // once the dialog is gone.
        BaseDialogFragment dialog = activity.currentDialogFragment;
        dialog.getView().findViewById(R.id.close).performClick();
        // Waits on isAdded, since the removal is not yet complete when performClick returns.
        idleUntil(() -> !dialog.isAdded());
        assertNull(activity.currentDialogFragment);

        // With the dialog closed, Hill Road's route screen comes up with 8 stop markers and 2
        // vehicle markers, and no dialog over it.
        GoogleMap map = openRoute(activity, "Hill Road");
        assertNull(activity.currentDialogFragment);
        assertEquals(8, markers(map, Stop.class).size());
        assertEquals(2, markers(map, Vehicle.class).size());

        // back from the route screen shows the routes dialog it was opened from again
        activity.onBackPressed();
        // Back must return to the landing map and show the same routes dialog again, still listing
        // all five routes.
        idleUntil(() -> activity.currentFragment instanceof LandingMapFragment && activity.currentFragment.isResumed());
        assertTrue(activity.currentDialogFragment.getDialog().getWindow().getDecorView().isShown());
        assertEquals(5, routesList(activity).getAdapter().getCount());
    }

    @Test
    public void aTappedRouteIsCheckedWhileItOpens() {
        MainActivity activity = AppTestSupport.launch();
        openRoutesDialog(activity);
        ListView list = routesList(activity).getWrappedList();
        // position 0 is the "select the routes" header; Front Street comes first
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Checked at once, before the route screen has finished opening.
        assertTrue(list.isItemChecked(1));
        idleUntil(() -> activity.currentFragment instanceof RouteFragment && activity.currentFragment.isResumed());
        AppTestSupport.settle();
    }

    @Test
    public void showPutsTheCheckedRoutesOnTheMapAndTheDialogChecksThemAgain() {
        MainActivity activity = AppTestSupport.launch();
        openRoutesDialog(activity);
        // Hill Road and Oak Crosstown checked (after the header and Front Street)
        routesList(activity).setItemChecked(2, true);
        routesList(activity).setItemChecked(3, true);
        // Show must hand the checked routes to the landing map and close the dialog; the wait
        // below needs both to happen.
        activity.currentDialogFragment.getView().findViewById(R.id.show).performClick();
        LandingMapFragment landing = (LandingMapFragment) activity.currentFragment;
        // getSelectedPatterns stays null until show has taken effect.
        idleUntil(() -> landing.getSelectedPatterns() != null && !ShadowDialog.getLatestDialog().isShowing());
        // Compared as a set of names, so the order in which the routes were checked does not
        // matter.
        assertEquals(Set.of("Hill Road", "Oak Crosstown"),
                landing.getSelectedPatterns().stream().map(route -> route.name).collect(Collectors.toSet()));

        // Closing the dialog and tapping the routes button again builds a new dialog, which must
        // check rows 2 and 3 again from the landing map's selection.
        activity.currentDialogFragment.getView().findViewById(R.id.close).performClick();
        activity.getActionBar().getCustomView().findViewById(R.id.routes_nav_button).performClick();
        // Waits for the list and its adapter, and for show to be visible, which it is expected to
        // be again with rows checked.
        idleUntil(() -> routesList(activity) != null && routesList(activity).getAdapter() != null
                && activity.currentDialogFragment.getView().findViewById(R.id.show).getVisibility() == View.VISIBLE);
        assertEquals(2, routesList(activity).getCheckedItemCount());
        assertTrue(routesList(activity).getCheckedItemPositions().get(2)
                && routesList(activity).getCheckedItemPositions().get(3));

        // shown again: the rows are unchecked, so show and reset go
        View show = activity.currentDialogFragment.getView().findViewById(R.id.show);
        show.performClick();
        // Showing with nothing checked clears the selection, and show then turns INVISIBLE rather
        // than GONE.
        idleUntil(() -> routesList(activity).getCheckedItemCount() == 0 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.INVISIBLE, show.getVisibility());
        AppTestSupport.settle();
    }

    @Test
    public void patternRequesterHandsOnOnceEverythingHasComeAndMergesSharedStops() {
        MainActivity activity = AppTestSupport.launch();
        PortalServer portal = AppTestSupport.portal();
        // Marks where this test's own requests begin, so the requests made by launch are skipped.
        int first = portal.requests.size();
        List<List<String>> handOns = new ArrayList<>();
        // These colours have no alpha byte, while the merged stop colours checked later are
        // 0xFF-prefixed.
        Pattern frontStreet = new Pattern(1, 1, "Front Street", "", 0xD32F2F, "1", null);
        Pattern hillRoad = new Pattern(1, 2, "Hill Road", "", 0x388E3C, "2", null);

        // Each time the listener fires, it copies the requests made since first, so handOns
        // records which requests had been made at that moment.
        PatternRequester requester = new PatternRequester().setMainActivity(activity).setShowVehicle(true)
                .setSelectedPattern(frontStreet)
                .setListener(() -> handOns.add(new ArrayList<>(portal.requests.subList(first, portal.requests.size()))));
        // Both routes are requested before any answer is handled, and the hand-on must wait for
        // all six answers.
        requester.requestPattern(frontStreet);
        requester.requestPattern(hillRoad);
        // Markers on the map show that the answers have been drawn.
        idleUntil(() -> map(activity) != null && !map(activity).getMarkers().isEmpty());

        // shape, stops and vehicles of both routes, answered one after another: one hand-on, after the last
        assertEquals(1, handOns.size());
        // Shapes, stops and vehicles must each have been requested for both route 1 and route 2
        // before the single hand-on.
        for (String part : List.of("shapes", "stops", "vehicles")) {
            assertTrue(handOns.get(0).containsAll(List.of("GET /portal/routes/1/" + part, "GET /portal/routes/2/" + part)));
        }
        GoogleMap map = map(activity);
        // 9 stops on Front Street plus 8 on Hill Road, less the one stop they share, which gets a
        // single merged marker: 16.
        assertEquals(9 + 8 - 1, markers(map, Stop.class).size());
        // Vehicles are not merged: 3 plus 2 gives 5 markers.
        assertEquals(3 + 2, markers(map, Vehicle.class).size());
        // Stop 1005 is the shared one, so its marker data carries both route colours, in either
        // order.
        List<Integer> colours = ((Stop) stopMarker(map, 1005).getData()).colors;
        assertEquals(2, colours.size());
        assertEquals(Set.of(0xFFD32F2F, 0xFF388E3C), new HashSet<>(colours));
        // Stop 1001 is on Front Street only and keeps a single colour.
        assertEquals(List.of(0xFFD32F2F), ((Stop) stopMarker(map, 1001).getData()).colors);
    }

    @Test
    public void routesHandedToTheLandingMapBeforeItsMapIsSetUpAreDrawnOnceItIs() {
        MainActivity activity = AppTestSupport.launch();
        // The map placement is INVISIBLE until the map is set up, so the route below is handed
        // over before that.
        assertEquals("no map set up yet", View.INVISIBLE, activity.findViewById(R.id.map_placement).getVisibility());
        Stop west = new Stop(1001, 2001, 2001, "West End Terminal", 1, 40.4420, -80.0180);
        Stop square = new Stop(1005, 2248, 2248, "Central Square", 2, 40.4406, -79.9959);
        // The shape is an encoded polyline running straight from the west stop to the square.
        BusRoute frontStreet = new BusRoute(1, 0xD32F2F, "Front Street", "", new ArrayList<>(List.of(
                PolyUtil.encode(List.of(west.getPosition(), square.getPosition())))));
        // The route and its stops are wrapped in mutable ArrayLists, and the middle argument is
        // passed as null.
        activity.sendToMap(new ArrayList<>(List.of(frontStreet)), null, new ArrayList<>(List.of(west, square)));

        idleUntil(() -> activity.findViewById(R.id.map_placement).getVisibility() == View.VISIBLE);
        GoogleMap map = AppTestSupport.landingMap(activity);
        // Once the placement turns VISIBLE, exactly the two stops handed over earlier must be stop
        // markers.
        assertEquals(Set.of(1001, 1005), markers(map, Stop.class).stream()
                .map(m -> ((Stop) m.getData()).id).collect(Collectors.toSet()));
        AppTestSupport.settle();
    }

    /** Taps the routes button on the landing map and waits for the five routes. */
    private static void openRoutesDialog(MainActivity activity) {
        // The routes button sits in the action bar's custom view.
        activity.getActionBar().getCustomView().findViewById(R.id.routes_nav_button).performClick();
        // Waiting for a count of five means the portal's answer has filled the list.
        idleUntil(() -> routesList(activity) != null && routesList(activity).getAdapter() != null
                && routesList(activity).getAdapter().getCount() == 5);
    }

    @Test
    public void parsePatternReadsAHexColourOrNone() throws Exception {
        // The colour '#D32F2F' comes back with alpha 0xFF added, as an opaque Android colour int.
        Pattern red = ParserUtil.parsePattern(1, new JSONObject(
                "{id: 1, name: 'Front Street', color: '#D32F2F', shortName: '1', scheduleLink: 'http://example.org/1'}"));
        assertEquals(1, red.serviceId);
        assertEquals(1, red.id);
        assertEquals("Front Street", red.name);
        assertEquals(0xFFD32F2F, red.color);
        assertEquals("http://example.org/1", red.scheduleLink);

        // A null colour gives opaque black 0xFF000000, and a null scheduleLink stays null.
        Pattern none = ParserUtil.parsePattern(1, new JSONObject("{id: 3, name: 'Oak Crosstown', color: null, scheduleLink: null}"));
        assertEquals(0xFF000000, none.color);
        assertNull(none.scheduleLink);
        // A missing colour key gives the same black as a null one.
        assertEquals(0xFF000000, ParserUtil.parsePattern(1, new JSONObject("{id: 3}")).color);
    }
}
