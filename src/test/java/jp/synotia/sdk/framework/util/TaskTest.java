/*
 * Exercises Task: doInBackGround runs off the main thread, and the OnFinishedListener is called
 * later on the main looper with a status code, the result and an ErrorStatus. Probe records the
 * last callback and counts calls. Tests idle the looper until calls reaches one, or check that it
 * stays at zero after a cancel.
 */
package jp.synotia.sdk.framework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    private static class Probe<T> implements OnFinishedListener<T> {
        /**
         * Counts deliveries; a finished task should give exactly one and a cancelled task none.
         */
        volatile int calls;
        int status;
        T result;
        Task.ErrorStatus error;
        Thread thread;

        @Override
        public void onFinished(int statusCode, T result, Task.ErrorStatus errorStatus) {
            this.status = statusCode;
            this.result = result;
            this.error = errorStatus;
            this.thread = Thread.currentThread();
            calls++;
        }
    }

    @Test
    public void resultIsDeliveredOnTheMainThread() {
        Probe<String> probe = new Probe<String>();
        new Task<String>(probe) {
            @Override
            public String doInBackGround() {
                // Captures the worker thread's name so the result can be compared with the thread
                // that delivers it.
                return "done on " + Thread.currentThread().getName();
            }
        }.execute();
        MainLooper.idleUntil(() -> probe.calls == 1);
        assertEquals(Task.SUCCESS, probe.status);
        assertNull(probe.error);
        assertSame(Looper.getMainLooper().getThread(), probe.thread);
        // The result does not end with the main thread's name, so the background work ran on
        // another thread.
        assertFalse(probe.result.endsWith(probe.thread.getName()));
    }

    @Test
    public void savedErrorReachesTheListener() {
        Probe<String> probe = new Probe<String>();
        Task<String> task = new Task<String>() {
            @Override
            public String doInBackGround() {
                // A code saved during the background work replaces SUCCESS as the status passed to
                // the listener, and its message is carried in ErrorStatus.
                saveErrorState(7, "broken");
                return null;
            }
        };
        task.setOnFinishedListener(probe);
        // post hands the task to ThreadManager's handler rather than calling execute; the listener
        // was attached earlier through the setter.
        task.post(ThreadManager.getHandler());
        MainLooper.idleUntil(() -> probe.calls == 1);
        assertEquals(7, probe.status);
        assertEquals("broken", probe.error.getErrorMessage());
    }

    @Test
    public void cancelledTasksAreNotReported() {
        Probe<String> probe = new Probe<String>();
        Task<String> before = new Task<String>(probe) {
            @Override
            public String doInBackGround() {
                throw new AssertionError("must not run");
            }
        };
        // Cancelling before execute means doInBackGround never runs; the AssertionError marks its
        // body as unreachable.
        before.cancel();
        before.execute();

        // Cancelled after the background work, before the main thread delivers.
        Task<String> after = new Task<String>(probe) {
            @Override
            public String doInBackGround() {
                return "x";
            }
        };
        // A direct executor runs doInBackGround synchronously on the calling thread, so the
        // background work has finished by the time cancel runs.
        Executor direct = Runnable::run;
        after.execute(direct);
        after.cancel();
        // Draining the main looper would deliver any pending result; neither cancelled task
        // reaches the listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, probe.calls);
    }

    @Test
    public void errorStateRules() {
        Task<String> task = new Task<String>() {
            @Override
            public String doInBackGround() {
                return null;
            }
        };
        // saveErrorState refuses SUCCESS as an error code, and execute rejects a null executor.
        assertThrows(IllegalArgumentException.class, () -> task.saveErrorState(Task.SUCCESS, "no"));
        assertThrows(NullPointerException.class, () -> task.execute(null));
    }
}
