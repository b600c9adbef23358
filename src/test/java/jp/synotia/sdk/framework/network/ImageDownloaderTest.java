/*
 * Tests the ImageDownloader singleton against a NoahAdServer that serves one valid PNG and one
 * body that is not an image, and counts requests through server.received. The listener stores each
 * callback in results as an {url, bitmap, error} triple. MainLooper.idleUntil runs the main looper
 * until the expected number of callbacks has arrived. The cache is cleared before every test
 * because the singleton, with its cached bitmaps, lives on from one test to the next.
 */
package jp.synotia.sdk.framework.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import jp.synotia.sdk.framework.util.ImageUtil;
import jp.synotia.sdk.framework.util.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.NoahAdServer;
import testsupport.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {
    private NoahAdServer server;
    /**
     * The listener fills this in call order; index 1 of each entry is the bitmap, index 2 the
     * Task.ErrorStatus.
     */
    private final List<Object[]> results = new ArrayList<Object[]>();
    private final ImageDownloader.OnDownloadFinishedListener listener =
            (url, bitmap, error) -> results.add(new Object[] {url, bitmap, error});

    @Before
    public void start() throws Exception {
        server = new NoahAdServer(0);
        Bitmap red = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        server.serve("/red.png", "image/png", ImageUtil.createPNGImage(red));
        server.serve("/bad.png", "image/png", "not an image".getBytes());
        ImageDownloader.getInstance().clearCache();
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void twoWaitersShareOneDownloadAndTheCacheAnswersTheNext() {
        String url = server.url("/red.png");
        ImageDownloader.getInstance().downloadImage(url, listener);
        ImageDownloader.getInstance().downloadImage(url, listener);
        MainLooper.idleUntil(() -> results.size() == 2);
        // Two requests for one URL, both made before the first finished, reach the server only
        // once, so the second waiter shares that download.
        assertEquals(1, server.received.size());
        Bitmap first = (Bitmap) results.get(0)[1];
        assertEquals(4, first.getWidth());
        assertSame(first, results.get(1)[1]);

        // A cached URL answers synchronously: the third result is present without idling the
        // looper, and no new request reaches the server.
        ImageDownloader.getInstance().downloadImage(url, listener);
        assertEquals(3, results.size());
        assertSame(first, results.get(2)[1]);
        assertEquals(1, server.received.size());

        // Removing the entry sends the fourth call back to the network, which raises the request
        // count to 2.
        assertTrue(ImageDownloader.getInstance().removeCache(url));
        ImageDownloader.getInstance().downloadImage(url, listener);
        MainLooper.idleUntil(() -> results.size() == 4);
        assertEquals(2, server.received.size());
    }

    @Test
    public void failuresGiveTheStatusOrDecodeFailed() {
        // A body that fails to decode reports DECODE_FAILED with a null bitmap, while a path the
        // server does not serve reports the HTTP status itself, 404, as the error code.
        ImageDownloader.getInstance().downloadImage(server.url("/bad.png"), listener);
        MainLooper.idleUntil(() -> results.size() == 1);
        assertNull(results.get(0)[1]);
        assertEquals(ImageDownloader.DECODE_FAILED, ((Task.ErrorStatus) results.get(0)[2]).getErrorCode());

        ImageDownloader.getInstance().downloadImage(server.url("/missing.png"), listener);
        MainLooper.idleUntil(() -> results.size() == 2);
        assertEquals(404, ((Task.ErrorStatus) results.get(1)[2]).getErrorCode());
    }
}
