package net.melsafen.jhub.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The tests' one wait: runs the main looper's clock in steps, giving the app's background threads
 * and the stand-in server time between them, until the condition holds. Its cap is the same for
 * every wait and is one that a slow, busy machine meets; a wait that needs it all has failed.
 */
public final class Wait {

    /** Wall-clock time a wait may take before its test fails. */
    public static final long CAP_MILLIS = 120_000;

    private Wait() {
    }

    /** Steps the main looper by 100 ms of its clock (and 20 ms of real time) until done holds. */
    public static void until(BooleanSupplier done) {
        until(done, Duration.ofMillis(100));
    }

    /** As {@link #until(BooleanSupplier)}, with the main looper's clock run by step each time. */
    public static void until(BooleanSupplier done, Duration step) {
        long end = System.currentTimeMillis() + CAP_MILLIS;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(step);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
