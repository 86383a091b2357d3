/*
 * Checks the landing map's stop markers against the portal replacement. It covers which stops fall
 * within the visible radius of the home camera position, and how stops sharing an identifier
 * become one cluster marker that zooms in when tapped. It also checks that favourites show
 * whatever their distance, that adding one from the route screen subscribes the landing map only
 * once, and how distances are measured from the last known location or the home point. Tests that
 * launch the app end with AppTestSupport.settle so no portal answer is left in flight.
 */
package com.eltedex.rtpi;

import static com.eltedex.rtpi.AppTestSupport.idleUntil;
import static com.eltedex.rtpi.AppTestSupport.landingMap;
import static com.eltedex.rtpi.AppTestSupport.stopMarker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.eltedex.rtpi.controller.SubscribeController;
import com.eltedex.rtpi.controller.SubscribeType;
import com.eltedex.rtpi.controller.Subscriber;
import com.eltedex.rtpi.fragments.DefaultStopClusteringAlgorithm;
import com.eltedex.rtpi.fragments.LandingMapFragment;
import com.eltedex.rtpi.model.Stop;
import com.eltedex.rtpi.tools.LocationHelper;
import com.eltedex.rtpi.tools.ModelStorage;
import com.eltedex.rtpi.tools.Storage;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.JsonElement;
import com.google.maps.android.clustering.Cluster;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stops around the camera on the landing map, clustered by identifier. */
@RunWith(RobolectricTestRunner.class)
public class NearbyStopsJobTest {
    /**
     * The camera target the app starts on when no device location is known; distances and the
     * expected stop set are measured from it.
     */
    private static final LatLng HOME = new LatLng(40.4410, -79.9945);
    // Central Square and its express bay share rtpi number 2248, the stops' identifier here
    private static final LatLng CENTRAL_SQUARE = new LatLng(40.4406, -79.9959);
    /**
     * The same longitude as CENTRAL_SQUARE, 0.0003 degrees of latitude (about 33 m) north of it.
     */
    private static final LatLng EXPRESS_BAY = new LatLng(40.4409, -79.9959);

    @Before
    public void freshProcess() {
        // Clearing the cached favourites makes the app read them again, as a new process would.
        ModelStorage.getInstance().mFavoriteStops = null;
    }

    @Test
    public void stopsAroundHomeAreMarkersAndAClusterTapZoomsToItsStops() {
        MainActivity activity = AppTestSupport.launch();
        // The markers come from a portal answer, so the test waits until the map exists and holds
        // at least one marker.
        idleUntil(() -> landingMap(activity) != null && !landingMap(activity).getMarkers().isEmpty());
        GoogleMap map = landingMap(activity);
        assertEquals(HOME, map.getCameraPosition().target);

        // what the portal has within the visible radius (view centre to its north-east corner)
        LatLngBounds view = map.getProjection().getVisibleRegion().latLngBounds;
        float[] radius = new float[1];
        // The radius runs from the centre to the north-east corner, so the circle covers the whole
        // visible rectangle; the same query to the portal replacement gives the expected ids.
        Location.distanceBetween(HOME.latitude, HOME.longitude, view.northeast.latitude, view.northeast.longitude, radius);
        Set<Integer> expected = new TreeSet<>();
        for (JsonElement stop : AppTestSupport.portal().findStops(HOME.latitude, HOME.longitude, radius[0])) {
            expected.add(stop.getAsJsonObject().get("id").getAsInt());
        }
        // 1005 and 1031 share one identifier and are drawn as a cluster marker rather than as stop
        // markers, so they are taken out of the expected set.
        assertTrue(expected.containsAll(List.of(1005, 1031)));
        expected.removeAll(List.of(1005, 1031));

        Set<Integer> shown = new TreeSet<>();
        List<Marker> clusters = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // Stop markers carry their Stop as data; any other marker is counted as a cluster.
            if (marker.getData() instanceof Stop) {
                shown.add(((Stop) marker.getData()).id);
            } else {
                clusters.add(marker);
            }
        }
        assertEquals(expected, shown);
        assertNull("West End Terminal is 2 km away", stopMarker(map, 1001));
        // the two bays are one cluster marker, placed at one of them
        assertEquals(1, clusters.size());
        Marker cluster = clusters.get(0);
        // A cluster is placed at its first stop, so either bay's position is accepted.
        assertTrue(cluster.getPosition().equals(CENTRAL_SQUARE) || cluster.getPosition().equals(EXPRESS_BAY));

        AppTestSupport.tapMarker(activity, cluster);
        // The camera move is animated, so the looper is idled until the zoom goes past 15.
        idleUntil(() -> map.getCameraPosition().zoom > 15);
        LatLngBounds zoomed = map.getProjection().getVisibleRegion().latLngBounds;
        assertTrue(inside(zoomed, CENTRAL_SQUARE) && inside(zoomed, EXPRESS_BAY));
        assertFalse("zoomed in to the bays", inside(zoomed, HOME));

        // gps_button recentres on the device location (no fix here: the home point)
        activity.getActionBar().getCustomView().findViewById(R.id.gps_button).performClick();
        // With a condition that already holds, idleUntil skips its loop but still idles the looper
        // once, which lets the recentring complete.
        idleUntil(() -> true);
        CameraPosition camera = map.getCameraPosition();
        assertEquals(HOME, camera.target);
        // A delta of 0 requires the recentring to set the zoom to exactly 15.
        assertEquals(15, camera.zoom, 0);

        // the map/satellite toggle
        activity.findViewById(R.id.offStateImageElementView).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        activity.findViewById(R.id.onStateImageElementView).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        AppTestSupport.settle();
    }

    @Test
    public void favouriteStopOutsideTheRadiusStillShows() {
        // stored as a favourite in an earlier run of the app
        LocationHelper.initialize();
        SubscribeController.initialize(ModelStorage.getInstance());
        Storage.getInstance().addFavoriteStop(new Stop(1026, 2125, 2125, "Airport Terminal", 1, 40.475, -79.92));
        // The favourite stays in Storage while the cached copy is dropped, so the launched app has
        // to read it back.
        ModelStorage.getInstance().mFavoriteStops = null;

        MainActivity activity = AppTestSupport.launch();
        idleUntil(() -> stopMarker(landingMap(activity), 1026) != null);
        Stop airport = (Stop) stopMarker(landingMap(activity), 1026).getData();
        assertEquals("Airport Terminal", airport.name);
        // At over 7 km from home it lies far outside the visible radius, so only being a favourite
        // can put it on the map.
        assertTrue(airport.distance > 7000);
        assertNotNull("nearby stops are there too", stopMarker(landingMap(activity), 1013));
        AppTestSupport.settle();
    }

    @Test
    public void aFavouriteSetOnTheRouteScreenShowsOnTheLandingMapWhichHearsOfItOnce() throws Exception {
        MainActivity activity = AppTestSupport.launch();
        idleUntil(() -> landingMap(activity) != null && !landingMap(activity).getMarkers().isEmpty());
        assertNull("West End Terminal is 2 km away", stopMarker(landingMap(activity), 1001));

        GoogleMap route = RouteScreenJobTest.openRoute(activity, "Front Street");
        // Stop 1001 is tapped on the route screen's own map, where it shows even though it is off
        // the landing map.
        RouteScreenJobTest.tap(activity, RouteScreenJobTest.stopMarker(route, 1001));
        View panel = activity.currentFragment.getView().findViewById(R.id.data_placement);
        idleUntil(panel::isShown);
        panel.findViewById(R.id.favorite_button).performClick();
        activity.onBackPressed(); // closes the stop
        // The second back press returns from the route screen to the landing map.
        activity.onBackPressed();
        idleUntil(() -> activity.currentFragment instanceof LandingMapFragment && activity.currentFragment.isResumed());
        assertNotNull(stopMarker(landingMap(activity), 1001));
        // Exactly one landing map subscriber for favourite changes: returning to the map must not
        // add another.
        assertEquals(1, landingMapFavouriteSubscribers());
        // The favourite is removed from Storage so later tests do not find stop 1001 on their
        // landing map.
        Storage.getInstance().removeFavoriteStop(1001);
        AppTestSupport.settle();
        // Called here because this class has no @After hook to leave the app.
        AppTestSupport.finish();
    }

    @Test
    public void clusteringGroupsByIdentifierAndDropsEmptiedClusters() {
        LocationHelper.initialize();
        // The algorithm is used on its own, with no map, to check grouping by identifier.
        DefaultStopClusteringAlgorithm<Stop> algorithm = new DefaultStopClusteringAlgorithm<>();
        Stop square = new Stop(1005, 2248, 2248, "Central Square", 2, CENTRAL_SQUARE.latitude, CENTRAL_SQUARE.longitude);
        Stop bay = new Stop(1031, 2248, 2248, "Central Square (Express bay)", 1, EXPRESS_BAY.latitude, EXPRESS_BAY.longitude);
        Stop cedar = new Stop(1013, 2544, 2544, "Hill Rd & Cedar St", 1, 40.444, -79.9959);
        algorithm.addItems(List.of(square, bay, cedar));

        // Zoom 15 gives two clusters: the two stops with identifier 2248 together, and the 2544
        // stop alone about 380 m north.
        Set<? extends Cluster<Stop>> clusters = algorithm.getClusters(15);
        assertEquals(2, clusters.size());
        for (Cluster<Stop> c : clusters) {
            // a cluster sits at its first stop
            assertEquals(c.getSize() == 2 ? CENTRAL_SQUARE : cedar.getPosition(), c.getPosition());
        }

        // Removing items must update the clusters: the cedar cluster goes once it is empty, and
        // the 2248 cluster moves to its remaining stop.
        algorithm.removeItem(square);
        algorithm.removeItem(cedar);
        clusters = algorithm.getClusters(15);
        assertEquals(1, clusters.size());
        assertEquals(EXPRESS_BAY, clusters.iterator().next().getPosition());
        algorithm.removeItem(bay);
        // Once the last stop is gone, no empty cluster is left behind.
        assertTrue(algorithm.getClusters(15).isEmpty());
        assertTrue(algorithm.getItems().isEmpty());
    }

    @Test
    public void stopDistanceAndMilesAreFromTheCurrentLocation() {
        // no location fix: the configured home point stands for the device
        LocationHelper.initialize();
        // The home point stands in for the device when no last known location is available.
        LocationHelper.getInstance().setDefaultCoordinates(HOME.latitude, HOME.longitude);
        Stop north = new Stop(1, 1, 1, "1 km north", 0, 40.4500, -79.9945);
        // 0.009 degrees of latitude north at the same longitude comes to about 999 m, checked
        // within 1 m.
        assertEquals(999, north.distance, 1);
        // miles is the distance divided by 1609.34, about 0.62 here.
        assertEquals(north.distance / 1609.34f, north.miles, 0);

        // a last known fix wins over the home point
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(40.4500);
        fix.setLongitude(-79.9945);
        Application app = RuntimeEnvironment.getApplication();
        // Granting the fine location permission lets the last known network location set below be
        // read.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        // LocationHelper is built again so that it picks up the location just set.
        LocationHelper.initialize();
        LocationHelper.getInstance().setDefaultCoordinates(HOME.latitude, HOME.longitude);
        Stop here = new Stop(1, 1, 1, "at the fix", 0, 40.4500, -79.9945);
        // The stop sits on the last known location, so its distance and miles are both 0 even
        // though home is 999 m away.
        assertEquals(0, here.distance);
        assertEquals(0, here.miles, 0);
    }

    /** The landing map's subscribers to favourite stop changes. */
    private static long landingMapFavouriteSubscribers() throws ReflectiveOperationException {
        // mSubscriber is private, so reflection reads SubscribeController's list of subscribers.
        Field field = SubscribeController.class.getDeclaredField("mSubscriber");
        field.setAccessible(true);
        // The landing map's subscribers are its inner or anonymous classes, whose names start with
        // the fragment's class name and a dollar sign.
        return ((List<?>) field.get(SubscribeController.getInstance())).stream()
                .filter(s -> s.getClass().getName().startsWith(LandingMapFragment.class.getName() + "$")
                        && ((Subscriber<?>) s).getType() == SubscribeType.FAVORITE_STOPS)
                .count();
    }

    private static boolean inside(LatLngBounds bounds, LatLng point) {
        // Points on the edges count as inside.
        return point.latitude >= bounds.southwest.latitude && point.latitude <= bounds.northeast.latitude
                && point.longitude >= bounds.southwest.longitude && point.longitude <= bounds.northeast.longitude;
    }
}
