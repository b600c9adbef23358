/*
 * Covers the static helpers IoUtil, ImageUtil, AppUtil and Logger under Robolectric. The stream
 * tests round-trip 20000 patterned bytes and check charset handling. The image tests resize,
 * PNG-encode, convert units and load sampled bitmaps from a cache file. The AppUtil tests register
 * a resolvable activity with the shadow package manager and read back started intents. The Logger
 * tests install a capturing output and swap conditions, then restore both in a finally block
 * because that state is global.
 */
package jp.synotia.sdk.framework.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void ioUtilReadsAndPipesStreams() throws Exception {
        byte[] data = new byte[20000];
        // The values cycle through all 256 byte values, so a dropped or reordered chunk changes
        // the array.
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        assertArrayEquals(data, IoUtil.readStream(new ByteArrayInputStream(data)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IoUtil.streamPipe(new ByteArrayInputStream(data), out);
        assertArrayEquals(data, out.toByteArray());
        // A null charset decodes as UTF-8: the two-byte UTF-8 form of each letter must come back
        // as the same two characters.
        assertEquals("äö", IoUtil.readStreamToString(new ByteArrayInputStream("äö".getBytes("UTF-8")), null));
        // With ISO-8859-1 named explicitly, the one-byte-per-letter encoding decodes back to the
        // same string.
        assertEquals("äö", IoUtil.readStreamToString(new ByteArrayInputStream("äö".getBytes("ISO-8859-1")), "ISO-8859-1"));
        assertThrows(NullPointerException.class, () -> IoUtil.readStream(null));
    }

    @Test
    public void imageUtilScalesEncodesAndLoads() throws Exception {
        Bitmap blue = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        // The bitmap is resized to exactly the requested 10x5 from 40x20.
        Bitmap resized = ImageUtil.createResizedBitmap(blue, 10, 5);
        assertEquals(10, resized.getWidth());
        assertEquals(5, resized.getHeight());

        byte[] png = ImageUtil.createPNGImage(blue);
        Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(40, decoded.getWidth());

        DisplayMetrics metrics = new DisplayMetrics();
        metrics.density = 3.0f;
        // At density 3.0, 26 gives 78: the value is multiplied by density, 26 * 3.
        assertEquals(78, ImageUtil.pixelToDip(metrics, 26));

        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "blue.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png);
        }
        // 40x20 into a 10x5 canvas is 4 times too big: sampled down by 2.
        Bitmap scaled = ImageUtil.loadScaledBitmap(context, Uri.fromFile(file), 10, 5);
        assertEquals(20, scaled.getWidth());
        // A canvas the same size as the image needs no sampling, so the full 40-pixel width is
        // kept.
        Bitmap unscaled = ImageUtil.loadScaledBitmap(context, Uri.fromFile(file), 40, 20);
        assertEquals(40, unscaled.getWidth());
        assertNotNull(ImageUtil.loadScaledPNGImage(context, Uri.fromFile(file), 40, 20));
    }

    @Test
    public void appUtilAsksThePackageManager() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // While no activity is registered for the view intent, the package manager resolves
        // nothing, so the URI counts as not openable.
        assertFalse(AppUtil.canOpenIntentUri(activity, "https://example.invalid/"));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registering a resolver for the same action and data makes canOpenIntentUri return true.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        assertTrue(AppUtil.canOpenIntentUri(activity, "https://example.invalid/"));

        AppUtil.openExternalBrowser(activity, "https://example.invalid/");
        // openExternalBrowser starts an activity whose data is the given URI.
        assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // hasPermission answers by permission name: INTERNET is granted to the test app and CAMERA
        // is not.
        assertTrue(AppUtil.hasPermission(activity, "android.permission.INTERNET"));
        assertFalse(AppUtil.hasPermission(activity, "android.permission.CAMERA"));
        // A null activity fails with NullPointerException rather than being ignored.
        assertThrows(NullPointerException.class, () -> AppUtil.openExternalBrowser((Activity) null, "x"));
    }

    @Test
    public void loggerFollowsItsConditionsAndOutput() {
        final List<String> seen = new ArrayList<String>();
        // Plain log calls arrive as level:message and exception logs as E:message, so the list
        // records both routes in order.
        Logger.setOutput(new Logger.LogOutput() {
            @Override
            public void output(int level, String tag, String message) {
                seen.add(level + ":" + message);
            }

            @Override
            public void exception(String tag, String message, Throwable e) {
                seen.add("E:" + message);
            }
        });
        try {
            // Without a condition: info and above are logged, debug is not.
            Logger.setDefaultCondition(null);
            Logger.d("debug");
            Logger.i("info");
            // An error logged with a throwable goes to exception() rather than output().
            Logger.e("boom", new RuntimeException());
            assertEquals("[" + Logger.INFO + ":info, E:boom]", seen.toString());

            seen.clear();
            // Here defaultCondition is false and debugCondition is true, and only the verbose call
            // reaches the output; warn and error are suppressed.
            Logger.setDefaultCondition(new Logger.LogCondition() {
                @Override
                public boolean defaultCondition() {
                    return false;
                }

                @Override
                public boolean debugCondition() {
                    return true;
                }
            });
            Logger.v("verbose");
            Logger.w("warn");
            Logger.e("error");
            assertEquals("[" + Logger.VERBOSE + ":verbose]", seen.toString());
        } finally {
            // Logger's output and condition are static, so they are reset even when an assertion
            // fails, which keeps them out of other tests.
            Logger.setOutput(null);
            Logger.setDefaultCondition(null);
        }
    }
}
