package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper and its clock, as Android would, until what a background thread posted or
 * an animation scheduled has arrived.
 */
public final class MainLooper {
    private MainLooper() {
    }

    /**
     * Polls done between 20 ms steps of looper time and fails after about 10 s of wall time.
     */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            // Advancing the looper's clock as well lets delayed posts and animation frames come
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // The short sleep gives background threads a moment to post before the next pass.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits, with the main looper standing still, until a background thread has queued a message for handler. */
    public static void awaitQueued(Handler handler) throws InterruptedException {
        // Up to 1000 polls of 10 ms. Only messages with what 0 count, which is what Handler.post
        // queues.
        for (int i = 0; i < 1000 && !handler.hasMessages(0); i++) {
            Thread.sleep(10);
        }
        if (!handler.hasMessages(0)) {
            throw new AssertionError("nothing was queued for the handler");
        }
    }
}
