package com.eltedex.rtpi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapFragment;
import com.androidmapsextensions.Marker;
import com.eltedex.rtpi.controller.ApiCall;
import com.eltedex.rtpi.controller.JudgeRestClient;
import com.eltedex.rtpi.controller.SimpleResponseHandler;
import com.eltedex.rtpi.fragments.LandingMapFragment;
import com.eltedex.rtpi.model.Configuration;
import com.eltedex.rtpi.model.Stop;
import com.eltedex.rtpi.tools.Storage;
import com.loopj.android.http.AsyncHttpClient;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.apache.http.conn.params.ConnRoutePNames;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.PlacesServer;
import stubs.PortalServer;

/**
 * Starts the replacements and the app as the launcher intent would, and runs the main looper (and
 * its clock) until a state is reached.
 */
public final class AppTestSupport {

    private static ActivityController<MainActivity> sController;

    private AppTestSupport() {
    }

    public static PortalServer portal() {
        dropAnswersOfEarlierTests();
        PlacesServer.start();
        return PortalServer.start();
    }

    /** Launches MainActivity and waits for the landing map. */
    public static MainActivity launch() {
        portal();
        sController = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = sController.get();
        idleUntil(() -> activity.currentFragment instanceof LandingMapFragment
                && activity.currentFragment.isResumed());
        return activity;
    }

    /**
     * An answer to a request an earlier test left in flight is handled first. Robolectric may have
     * dropped it with that test's main looper, so that the shared JudgeRestClient would wait for it
     * for ever: its one-at-a-time queue then starts empty again.
     */
    private static void dropAnswersOfEarlierTests() {
        if (Configuration.getInstance() == null) {
            return; // no earlier test has started the app
        }
        try {
            Field pending = JudgeRestClient.class.getDeclaredField("pending");
            pending.setAccessible(true);
            long deadline = System.currentTimeMillis() + 3_000;
            while (pending.getBoolean(null) && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(5);
            }
            pending.setBoolean(null, false);
            Field queue = JudgeRestClient.class.getDeclaredField("pendingRequests");
            queue.setAccessible(true);
            ((java.util.Queue<?>) queue.get(null)).clear();
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Pauses and stops the launched activity, as leaving the app does, so its screens stop their
     * timers; answers still on their way are left to the next test's portal().
     */
    public static void finish() {
        if (sController != null) {
            sController.pause().stop();
            sController = null;
        }
    }

    /** Idles the main looper, moving its clock on in small steps, until done holds (10 s at most). */
    public static void idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles until the portal has answered every request the app has queued (it sends one at a
     * time, in order, so one queued now is answered last), so no answer is left for the next test.
     */
    public static void settle() {
        AtomicBoolean answered = new AtomicBoolean();
        ApiCall.getServices(new SimpleResponseHandler() {
            @Override
            public void success(JSONObject json) {
                answered.set(true);
            }

            @Override
            public void successArray(JSONArray array) {
                answered.set(true);
            }

            @Override
            public void fail(String errorMessage) {
                answered.set(true);
            }
        });
        idleUntil(answered::get);
    }

    /** The landing map, found as the app finds it: the map fragment in R.id.map_placement. */
    public static GoogleMap landingMap(MainActivity activity) {
        MapFragment fragment = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.map_placement);
        return fragment == null ? null : fragment.getExtendedMap();
    }

    /** The marker carrying the stop with this id on the map (null if none, or no map yet). */
    public static Marker stopMarker(GoogleMap map, int stopId) {
        for (Marker marker : map == null ? List.<Marker>of() : map.getMarkers()) {
            if (marker.getData() instanceof Stop && ((Stop) marker.getData()).id == stopId) {
                return marker;
            }
        }
        return null;
    }

    /** Taps the landing map's view where the marker is drawn, as a finger would (down, then up). */
    public static void tapMarker(MainActivity activity, Marker marker) {
        View view = activity.getFragmentManager().findFragmentById(R.id.map_placement).getView();
        Point point = landingMap(activity).getProjection().toScreenLocation(marker.getPosition());
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
    }

    /**
     * Takes the portal away from the app (its shared HTTP client then connects to a closed port,
     * as when the portal is down) or gives it back.
     */
    public static void setPortalReachable(boolean reachable) throws ReflectiveOperationException {
        if (Configuration.getInstance() == null) {
            // JudgeRestClient reads its base address from Configuration when first loaded.
            Configuration.initialize(Storage.getInstance());
        }
        Field field = JudgeRestClient.class.getDeclaredField("client");
        field.setAccessible(true);
        AsyncHttpClient client = (AsyncHttpClient) field.get(null);
        if (reachable) {
            client.getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        } else {
            client.setProxy("127.0.0.1", 1);
        }
    }

    /** Opens the left drawer and taps its row named name, as a user would. */
    public static void openDrawerRow(MainActivity activity, String name) {
        activity.getActionBar().getCustomView().findViewById(R.id.left_drawer_toggle).performClick();
        ListView list = activity.findViewById(R.id.left_drawer_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.item_name)).getText().toString().equals(name)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no drawer row " + name);
    }
}
