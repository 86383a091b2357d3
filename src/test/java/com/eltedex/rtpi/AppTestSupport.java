package com.eltedex.rtpi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eltedex.rtpi.controller.JudgeRestClient;
import com.eltedex.rtpi.fragments.LandingMapFragment;
import com.eltedex.rtpi.model.Configuration;
import com.eltedex.rtpi.tools.Storage;
import com.loopj.android.http.AsyncHttpClient;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.apache.http.conn.params.ConnRoutePNames;
import org.robolectric.Robolectric;

import stubs.PlacesServer;
import stubs.PortalServer;

/**
 * Starts the replacements and the app as the launcher intent would, and runs the main looper (and
 * its clock) until a state is reached.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static PortalServer portal() {
        PlacesServer.start();
        return PortalServer.start();
    }

    /** Launches MainActivity and waits for the landing map. */
    public static MainActivity launch() {
        portal();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> activity.currentFragment instanceof LandingMapFragment
                && activity.currentFragment.isResumed());
        return activity;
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
}
