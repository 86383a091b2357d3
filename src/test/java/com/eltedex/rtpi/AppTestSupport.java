package com.eltedex.rtpi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eltedex.rtpi.fragments.LandingMapFragment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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
     * Pauses and stops the launched activity, as leaving the app does (its screens stop their
     * timers), and runs the answers still on their way, so no request is left half done for the
     * next test (the REST client's queue is static).
     */
    public static void finish() {
        if (sController != null) {
            sController.pause().stop();
            sController = null;
            long end = System.currentTimeMillis() + 500;
            idleUntil(() -> System.currentTimeMillis() > end);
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
}
