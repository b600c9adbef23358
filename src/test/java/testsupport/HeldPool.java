package testsupport;

import java.util.concurrent.CountDownLatch;

import jp.synotia.sdk.framework.util.ThreadManager;

/** Keeps the SDK's pool threads busy, so that work submitted meanwhile waits until release(). */
public final class HeldPool {
    private final CountDownLatch held = new CountDownLatch(1);

    public HeldPool() {
        // One blocked task per pool thread; this holds the whole pool only while it has at most
        // two threads.
        for (int i = 0; i < 2; i++) {
            ThreadManager.getThreadPool().submit(() -> {
                held.await();
                // Returning null makes the lambda a Callable, so await's InterruptedException
                // needs no catch here.
                return null;
            });
        }
    }

    public void release() {
        held.countDown();
    }
}
