/*
 * Drives the video reward screen under Robolectric against a local ad server on port 18080, and
 * checks what the screen sends to the server and returns to its caller. start builds the activity
 * from intent extras. play also gives the TextureView a surface and advances the main looper so
 * the player starts. watch advances time and then fires a frame update. Outcomes are read from the
 * activity's result code and boolean extra, from server.received (the requests the server
 * recorded) and from private fragment fields read through field. tearDown closes the server so the
 * next test can bind the same port.
 */
package jp.synotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.time.Duration;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.NoahAdServer;

import testsupport.HeldPool;
import testsupport.MainLooper;
import testsupport.Views;

@RunWith(RobolectricTestRunner.class)
public class NoahVideoTest {
    private static final String VIDEO = "http://127.0.0.1:18080/movie.mp4";
    private NoahAdServer server;
    private ActivityController<NoahMovieFragmentActivity> screen;
    private NoahMovieFragmentActivity activity;
    private NoahVideoFragment fragment;
    private TextureView texture;

    @Before
    public void setUp() throws Exception {
        // With this key the server answers normally; the tests that need an error answer close it
        // and reopen it with a different key.
        server = new NoahAdServer(18080, "local-stand-in-key");
        Noah.setGameUserId("player-1");
        // Registers 3000 ms of duration and a 100 ms preparation delay for the video URL before
        // any player sets it as its source, which is why the stop report expects duration=3000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(3000, 100));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * getDeclaredField looks only at the runtime class of owner, not its superclasses, so the name
     * must be declared there; NoahWidgetTest reuses this helper.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * orientation is the video's orientation code and gameOrientation the game's; setup takes the
     * activity through create, start and resume.
     */
    private void start(int orientation, int gameOrientation) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoahMovieFragmentActivity.class)
                .putExtra("video_id", "v-42").putExtra("video_url", VIDEO).putExtra("title", "Watch and win")
                .putExtra("notice", "A reward after the video").putExtra("uid", "u-7").putExtra("orientation", orientation)
                .putExtra("game_orientation", gameOrientation);
        screen = Robolectric.buildActivity(NoahMovieFragmentActivity.class, intent).setup();
        activity = screen.get();
        // Runs the work the activity posted during setup so the fragment is attached before it is
        // looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (NoahVideoFragment) activity.getFragmentManager().findFragmentByTag("NoahVideoFragment");
    }

    private void play(int orientation) throws Exception {
        start(orientation, 0);
        texture = Views.find(fragment.getView(), TextureView.class);
        // Robolectric does not render: the run gives the TextureView its surface, as Android would.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        // 700 ms is well past the 100 ms preparation delay, so the player is prepared and playing
        // when play returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    private MediaPlayer player() throws Exception {
        return (MediaPlayer) field(fragment, "mediaPlayer");
    }

    /** Plays on and lets Android report a drawn frame, which is where the SDK reads the position. */
    private void watch(int ms) {
        // Without the explicit update callback the position would not be read, since nothing is
        // drawn under Robolectric.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        texture.getSurfaceTextureListener().onSurfaceTextureUpdated(texture.getSurfaceTexture());
    }

    @Test
    public void watchedToTheEndReportsCompletionAndReturnsTrue() throws Exception {
        play(0);
        assertTrue(player().isPlaying());
        watch(1000);
        // 700 ms from play plus 1000 ms here leaves the 3000 ms video unfinished, so the looper is
        // advanced until playback ends and the activity finishes.
        MainLooper.idleUntil(activity::isFinishing);
        // 1001 is also the result code after an early close; only the video_comp_result extra
        // tells a completion from a close.
        assertEquals(1001, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("v-42", result.getStringExtra("video_id"));
        assertTrue(result.getBooleanExtra("video_comp_result", false));
        // The first recorded request is the completion report, whose form body carries the video
        // id and the game user id set in setUp.
        NoahAdServer.Received report = server.received.get(0);
        assertEquals("/video/complete", report.uri);
        assertTrue(report.bodyText(), report.bodyText().contains("video_id=v-42"));
        assertTrue(report.bodyText(), report.bodyText().contains("game_user_id=player-1"));
    }

    /**
     * The default passed to getBooleanExtra is true, so a missing extra also fails the assertion.
     */
    private void assertClosedWithFalse(String why) throws Exception {
        MainLooper.idleUntil(activity::isFinishing);
        assertEquals(1001, shadowOf(activity).getResultCode());
        assertFalse(why, shadowOf(activity).getResultIntent().getBooleanExtra("video_comp_result", true));
    }

    private NoahAdServer.Received stopReport() {
        // The stop report can reach the server after the activity has finished, so this waits for
        // the first recorded request.
        MainLooper.idleUntil(() -> !server.received.isEmpty());
        NoahAdServer.Received report = server.received.get(0);
        assertEquals("/video/stop", report.uri);
        return report;
    }

    @Test
    public void closedEarlyReportsTheStopWithPositionAndDuration() throws Exception {
        play(0);
        watch(1200);
        ((View) field(fragment, "closeButton")).performClick();
        // Closing releases the player, leaving the fragment's mediaPlayer field null.
        assertNull(player());
        assertClosedWithFalse("close button");
        String body = stopReport().bodyText();
        // About 100 ms of preparation, then the rest of play's 700 ms plus 1200 ms gives roughly
        // 1800 ms, inside the 1000–1999 range this pattern accepts.
        assertTrue(body, body.matches(".*position=1[0-9]{3}.*"));
        assertTrue(body, body.contains("duration=3000"));
        assertTrue(body, body.contains("uid=u-7"));
    }

    @Test
    public void backClosesLikeTheCloseButton() throws Exception {
        play(0);
        activity.onBackPressed();
        assertClosedWithFalse("back");
        // watch was never called, so no frame reported a position and the stop carries position=0.
        assertTrue(stopReport().bodyText().contains("position=0"));
    }

    @Test
    public void anErrorAnswerShowsTheDialogWhoseButtonCloses() throws Exception {
        // Reopening with a different key makes the server answer the completion report with an
        // error.
        server.close();
        server = new NoahAdServer(18080, "another-key");
        play(0);
        watch(1000);
        MainLooper.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(activity.getResources().getIdentifier("jp_synotia_sdk_video_err_title", "string",
                activity.getPackageName())), shadowOf(dialog).getTitle());
        // The dialog leaves the activity open; only its positive button finishes it.
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertClosedWithFalse("error");
    }

    @Test
    public void aPlayerErrorMidwayReportsAStopNotACompletion() throws Exception {
        play(0);
        watch(1200);
        // Simulates an I/O error about 1.8 s into playback, after the position has been read from
        // a frame.
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        MainLooper.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertClosedWithFalse("player error");
        assertTrue(stopReport().bodyText().matches(".*position=1[0-9]{3}.*"));
        // Exactly one request was made: the stop, with no completion report.
        assertEquals(1, server.received.size());
    }

    @Test
    public void aCompletionThatFailsAfterTheUserClosedShowsNoDialog() throws Exception {
        server.close();
        server = new NoahAdServer(18080, "another-key");
        // The pool is held, so the completion request waits until the user has closed.
        HeldPool pool = new HeldPool();
        play(0);
        watch(1000);
        ShadowMediaPlayer playing = shadowOf(player());
        // Waiting for the end of playback ensures the completion request has been queued on the
        // held pool before the user closes.
        MainLooper.idleUntil(() -> playing.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
        ((View) field(fragment, "closeButton")).performClick();
        assertClosedWithFalse("closed");
        // The activity is destroyed before the pool is released, so the failed answer arrives with
        // no screen left.
        screen.pause().stop().destroy();
        // The handler is read before release so the test can wait for the error message it queues.
        Handler errors = (Handler) field(fragment, "errorHandler");
        pool.release();
        MainLooper.awaitQueued(errors);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Tells icon states apart by the colour at the bitmap's centre; the drawable must be a
     * BitmapDrawable or the cast fails.
     */
    private static int centre(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void volumeAndFullScreenButtonsToggleTheirIcons() throws Exception {
        play(0);
        ImageButton volume = (ImageButton) field(fragment, "volumeButton");
        ImageButton full = (ImageButton) field(fragment, "fullscreenButton");
        View close = (View) field(fragment, "closeButton");
        View black = (View) field(fragment, "fullscreenBackground");
        // Grey is the volume icon at its initial state and after two clicks, where the left volume
        // reads 0.0; yellow goes with volume 1.0.
        int grey = Color.rgb(130, 130, 130);
        int yellow = Color.rgb(250, 210, 40);
        assertEquals(grey, centre(volume));
        volume.performClick();
        assertEquals(yellow, centre(volume));
        assertEquals(1.0f, shadowOf(player()).getLeftVolume(), 0f);
        volume.performClick();
        assertEquals(grey, centre(volume));
        assertEquals(0.0f, shadowOf(player()).getLeftVolume(), 0f);

        // Blue is the windowed icon and orange the full-screen one; full screen shows the black
        // background and hides the close button.
        assertEquals(Color.rgb(40, 110, 230), centre(full));
        full.performClick();
        assertEquals(Color.rgb(240, 140, 20), centre(full));
        assertEquals(View.VISIBLE, black.getVisibility());
        assertEquals(View.INVISIBLE, close.getVisibility());
        full.performClick();
        assertEquals(Color.rgb(40, 110, 230), centre(full));
        assertEquals(View.INVISIBLE, black.getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());
    }

    @Test
    public void gameOrientationCodesLockTheScreen() {
        // Codes 0 to 3 map to portrait, landscape, reverse portrait and reverse landscape; 5 and 9
        // fall back to portrait.
        int[][] codes = {{0, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT}, {1, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
                {2, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT}, {3, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE},
                {5, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT}, {9, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT}};
        for (int[] code : codes) {
            start(0, code[0]);
            assertEquals("game orientation " + code[0], code[1], activity.getRequestedOrientation());
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void aPortraitVideoTurnsALandscapeScreen() {
        start(1, 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        start(0, 9);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void videoSizesFollowTheVideoOrientation() throws Exception {
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        play(0);
        int viewWidth = (Integer) field(fragment, "viewWidth");
        assertTrue(viewWidth > 0);
        assertEquals(viewWidth, field(fragment, "videoWidth"));
        // A landscape video fills the width at 0.563 of its height: a view width of 320 gives
        // (int) 180.16 = 180.
        assertEquals((int) (viewWidth * 0.563f), field(fragment, "videoHeight"));

        play(1);
        // A portrait video takes the view height minus 104 dp converted to pixels; at density 1 a
        // 470 px view gives 366, then a width of (int) 206.06 = 206.
        int videoHeight = (int) ((Integer) field(fragment, "viewHeight") - 104 * density);
        assertEquals(videoHeight, field(fragment, "videoHeight"));
        assertEquals((int) (videoHeight * 0.563f), field(fragment, "videoWidth"));
    }
}
