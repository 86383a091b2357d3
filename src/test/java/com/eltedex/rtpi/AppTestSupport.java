package com.eltedex.rtpi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eltedex.rtpi.fragments.LandingMapFragment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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
}
