/*
 * Drives the offer widget activity under Robolectric, with its two images and page served by the
 * local server. Each call of Noah's widget result listener is recorded in results as "result
 * link". open builds the intent with the colour, page and image URLs, sets the activity up and
 * reports window focus. The tests check that ordinary closes, and leaving through a link, give
 * 900. An image failure gives 901 once its dialog is dismissed. Other tests check the panel's size
 * and colour. tearDown removes the listener, since it is static and would otherwise keep writing
 * into this test instance's list.
 */
package jp.synotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.synotia.sdk.framework.util.ImageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.NoahAdServer;
import testsupport.HeldPool;
import testsupport.MainLooper;
import testsupport.Views;

@RunWith(RobolectricTestRunner.class)
public class NoahWidgetTest {
    private NoahAdServer server;
    private ActivityController<NoahWidgetActivity> screen;
    private NoahWidgetActivity activity;
    private final List<String> results = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = new NoahAdServer(18080, "local-stand-in-key");
        // A 300×400 back image and a 40×40 close image; a path that is not served, such as
        // /missing.png, fails to load.
        server.serve("/back.png", "image/png", png(300, 400, Color.DKGRAY));
        server.serve("/close.png", "image/png", png(40, 40, Color.RED));
        server.serve("/widget.html", "text/html", "<html><body>offers</body></html>".getBytes());
        Noah.setOnWidgetResultListener((result, link) -> results.add(result + " " + link));
    }

    @After
    public void tearDown() {
        server.close();
        Noah.setOnWidgetResultListener(null);
    }

    /**
     * Fills a bitmap with one colour and encodes it with the SDK's own PNG helper.
     */
    private static byte[] png(int w, int h, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return ImageUtil.createPNGImage(bitmap);
    }

    private void open(String backImage) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoahWidgetActivity.class)
                .putExtra("uid", "u-7").putExtra("orientation", 0).putExtra("background_color", "#336699")
                .putExtra("widget_url", server.url("/widget.html")).putExtra("back_image_url", server.url(backImage))
                .putExtra("close_image_url", server.url("/close.png"));
        screen = Robolectric.buildActivity(NoahWidgetActivity.class, intent).setup();
        activity = screen.get();
        // Focus is reported to the activity directly, so whatever it does on gaining focus has run
        // before the tests wait for the WebView.
        activity.onWindowFocusChanged(true);
    }

    private WebView webView() {
        // The WebView appears only after the images load, so this waits until one exists under the
        // decor view.
        MainLooper.idleUntil(() -> Views.find(activity.getWindow().getDecorView(), WebView.class) != null);
        return Views.find(activity.getWindow().getDecorView(), WebView.class);
    }

    private View view(String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    @Test
    public void theWidgetLoadsItsImagesAndPageAndItsCloseButtonGives900() throws Exception {
        open("/back.png");
        WebView web = webView();
        assertEquals(server.url("/widget.html"), shadowOf(web).getLastLoadedUrl());
        // Only the two images reach the server, back first and then close; Robolectric's WebView
        // records the page URL without fetching it.
        assertEquals(2, server.received.size());
        assertEquals("/back.png", server.received.get(0).uri);
        assertEquals("/close.png", server.received.get(1).uri);
        assertNotNull(((ImageView) view("jp_synotia_sdk_widget_back_image")).getDrawable());
        // Portrait on a normal screen: the panel is 90% of the width, 4:3 high.
        View panel = view("jp_synotia_sdk_widget_layout");
        // A layout width of 1000 gives 900 for the image and (int) 1199.7 = 1199 for its height.
        float width = (int) (panel.getLayoutParams().width * 0.9f);
        assertTrue(width > 0);
        assertEquals(width, (Float) NoahVideoTest.field(activity, "imageWidth"), 0f);
        assertEquals((int) (width * 1.333f), (Float) NoahVideoTest.field(activity, "imageHeight"), 0f);
        // The #336699 background gets alpha 204, 80% of 255.
        assertEquals(Color.argb(204, 0x33, 0x66, 0x99),
                ((ColorDrawable) view("jp_synotia_sdk_widget_layout").getBackground()).getColor());

        view("jp_synotia_sdk_close_button").performClick();
        MainLooper.idleUntil(activity::isFinishing);
        // The listener got an empty link, not null; a null would have been printed as "null".
        assertEquals("[900 ]", results.toString());
    }

    @Test
    public void aLinkClosesTheWidgetAndHandsTheLinkToTheGame() throws Exception {
        open("/back.png");
        WebView web = webView();
        // Robolectric's WebView does not navigate: the run asks the client the activity set, as a tap would.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(web, server.url("/page2.html")));
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=game.other"));
        MainLooper.idleUntil(activity::isFinishing);
        assertEquals("[900 market://details?id=game.other]", results.toString());
    }

    @Test
    public void leavingDuringTheCloseAnimationGivesTheLinkOnce() throws Exception {
        open("/back.png");
        WebView web = webView();
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=game.other"));
        // Pausing during the close animation must not deliver the link again; the extra 500 ms
        // gives a second callback time to appear.
        screen.pause();
        MainLooper.idleUntil(() -> !results.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("[900 market://details?id=game.other]", results.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMissingImageShowsTheErrorDialogWhoseButtonGives901() {
        // The back image is missing, so image loading fails and the error dialog is shown with the
        // widget error message.
        open("/missing.png");
        MainLooper.idleUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(activity.getResources().getIdentifier("jp_synotia_sdk_widget_err_message", "string",
                activity.getPackageName())), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.idleUntil(() -> !results.isEmpty());
        assertEquals("[901 ]", results.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingWhileTheImagesLoadGives900AndNoDialogWhenTheyFail() throws Exception {
        // The pool is held, so the download waits until the player has left.
        HeldPool pool = new HeldPool();
        open("/missing.png");
        // The activity is gone before the download finishes: leaving reports 900, and the later
        // failure shows no dialog and sends no 901.
        screen.pause().stop().destroy();
        Handler errors = (Handler) NoahVideoTest.field(activity, "errHandler");
        pool.release();
        MainLooper.awaitQueued(errors);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[900 ]", results.toString());
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void onALargeScreenThePanelTakes60Percent() throws Exception {
        open("/back.png");
        webView();
        // On an xlarge screen the image takes 60% of the layout width instead of 90%.
        float width = (int) (view("jp_synotia_sdk_widget_layout").getLayoutParams().width * 0.6f);
        assertEquals(width, (Float) NoahVideoTest.field(activity, "imageWidth"), 0f);
    }
}
