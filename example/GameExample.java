/*
 * Drives the libraries the game side calls inside Robolectric's simulated Android, and prints each
 * call with what came back through say. run reads the Noah server address and secret key from the
 * app's string resources and opens a NoahAdServer on that port. The HTTP framework and the Noah
 * screens talk to that server while it is open. The server is closed before the moderation,
 * local-notification and social-login parts, which do not use it. Robolectric runs posted work
 * only when a looper is idled, so each asynchronous step is waited out with MainLooper.idleUntil
 * or by idling the main looper.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.webkit.WebView;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;

import com.twitter.sdk.android.core.TwitterCore;
import com.unity3d.player.UnityPlayer;

import jp.co.jalmevik.android.aries.localNotification.LocalNotificationManager;
import jp.co.jalmevik.android.aries.notificationutilities.NotificationStatus;
import jp.synotia.sdk.Noah;
import jp.synotia.sdk.NoahMovieFragmentActivity;
import jp.synotia.sdk.NoahWidgetActivity;
import jp.synotia.sdk.framework.network.HttpRequest;
import jp.synotia.sdk.framework.network.HttpRequestFactory;
import jp.synotia.sdk.framework.network.ImageDownloader;
import jp.synotia.sdk.framework.network.JsonContentLoader;
import jp.synotia.sdk.framework.network.StringContentLoader;
import jp.synotia.sdk.framework.util.Crypt;
import jp.synotia.sdk.framework.util.ImageUtil;
import jp.synotia.sdk.framework.util.StateMachine;
import jp.synotia.sdk.framework.util.Task;

import net.talveren.gamelib.moderation.internal.CommitListStore;
import net.talveren.gamelib.moderation.internal.Keyword;
import net.talveren.gamelib.moderation.internal.WidthNormalizer;
import net.talveren.gamelib.socialkit.SocialKit;
import net.talveren.gamelib.socialkit.unity.LoginActivity;
import net.talveren.gamelib.socialkit.unity.SocialKitWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.NoahAdServer;
import testsupport.MainLooper;
import testsupport.Views;

/**
 * The start: plays the game's part (what the Unity side calls) inside Robolectric, which plays
 * Android, and prints what it called and what came back. Run it with: mvn -B test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * The call goes on one line and the result on the next, indented after an arrow; got passes
     * through string concatenation, so a null result prints as "null".
     */
    private static void say(String called, Object got) {
        System.out.println("[game] " + called + "\n       -> " + got);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The stand-in Noah server listens where the SDK's settings point, with their key.
        Uri address = Uri.parse(setting(app, "jp_synotia_sdk_server_url"));
        // The port comes from the same resource URL that NoahRequestHelper reads, so the SDK's
        // reports reach this server. try-with-resources closes it after noah returns, so any step
        // that needs the server must stay inside this block.
        try (NoahAdServer server = new NoahAdServer(address.getPort(), setting(app, "jp_synotia_sdk_secret_key"))) {
            System.out.println("[game] Noah stand-in server on " + server.url("/"));
            framework(server);
            noah(server);
        }
        // These steps run after the server is closed and use only the application or static state.
        moderation(app);
        aries(app);
        socialKit();
    }

    private void socialKit() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // SocialKitWrapper is given no activity; the loop below finds each login screen among the
        // activities started for a result from this one, so it must be set before login is called.
        UnityPlayer.currentActivity = game;
        // An empty settings map and the platform numbers 1 to 4, the same numbers the loop passes
        // to login.
        SocialKitWrapper.init(new HashMap<String, String>(), new int[] {1, 2, 3, 4});
        say("SocialKitWrapper.init({}, [facebook, twitter, google, line])", "SocialKit " + SocialKit.getVersion());
        // What the player types on each sign-in screen comes back in the screen's result.
        Intent[] players = {
                new Intent().putExtra("user_id", "fb-100").putExtra("access_token", "fb-token"),
                new Intent().putExtra("user_id", "200").putExtra("token", "tw-token").putExtra("secret", "tw-secret"),
                new Intent().putExtra("id", "g-300").putExtra("id_token", "g-token"),
                new Intent().putExtra("user_id", "line-400").putExtra("access_token", "line-token")};
        // platform runs 1 to 4, and players[platform - 1] maps it to indices 0 to 3, so each
        // platform gets the extras of its own sign-in screen.
        for (int platform = 1; platform <= 4; platform++) {
            SocialKitWrapper.login(platform);
            // login starts LoginActivity for a result from the game activity; building it from
            // that captured intent runs what Android would start.
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                    shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
            ShadowActivity.IntentForResult screen = shadowOf(login).getNextStartedActivityForResult();
            // LoginActivity in turn starts a sign-in screen for a result; answering it with
            // RESULT_OK and the player's extras plays the finished sign-in.
            shadowOf(login).receiveResult(screen.intent, Activity.RESULT_OK, players[platform - 1]);
            // The newest message sent to UnityPlayer is the answer to this login; its first three
            // fields are printed as first.second third.
            String[] message = UnityPlayer.received.get(UnityPlayer.received.size() - 1);
            say("SocialKitWrapper.login(" + platform + "), the player signs in on "
                    + screen.intent.getComponent().getShortClassName(), message[0] + "." + message[1] + " " + message[2]);
        }
        SocialKitWrapper.logout(2);
        // After logout the session manager's active session is printed, to show whether a session
        // remains.
        say("SocialKitWrapper.logout(2)", "twitter session " + TwitterCore.getInstance().getSessionManager().getActiveSession());
    }

    private void aries(Application app) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocalNotificationManager manager = LocalNotificationManager.getInstance(activity, false);
        // Dropping the milliseconds keeps every time a whole number of seconds, e.g. 1234567
        // becomes 1234000.
        long now = System.currentTimeMillis() / 1000 * 1000;
        // stamina has one fire time a minute ago and one a minute ahead. daily runs from an hour
        // ahead, repeating daily until two days after that: LocalNotificationInfo adds time, time
        // + 1 day and time + 2 days, then stops because time + 3 days is past end.
        String json = "{\"localNotifications\":[{\"id\":\"stamina\",\"title\":\"Stamina\",\"body\":\"Your stamina is full\","
                + "\"sound\":\"default\",\"s_icon\":\"alice_push_small\",\"l_icon\":\"alice_push_large\","
                + "\"fireDateList\":[" + (now - 60000) + "," + (now + 60000) + "]},"
                + "{\"id\":\"daily\",\"title\":\"Daily\",\"body\":\"Bonus\",\"time\":" + (now + 3600000)
                + ",\"repeat\":86400000,\"end\":" + (now + 3600000 + 2 * 86400000L) + "}]}";
        manager.setLocalNotification(json);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // AriesTest checks that past fire times are not armed; by that rule the count is 1 for
        // stamina plus 3 for daily.
        say("LocalNotificationManager.setLocalNotification(stamina: 1 past + 1 future, daily: 3 days)",
                shadowOf(alarms).getScheduledAlarms().size() + " alarms set");

        // Android fires the first alarm while the game is in the background.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.processName = app.getPackageName();
        // The only running process listed is this package at IMPORTANCE_CACHED, so the app counts
        // as in the background; AriesTest shows that nothing is posted while it is in front.
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        // The earliest alarm is stamina's fire time a minute ahead.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        // The alarm's broadcast and the notification it posts are handled only when the main
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) assumes the fired alarm posted a notification.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        say("(alarm fires)", "notification \"" + shown.extras.getString(Notification.EXTRA_TITLE) + "\" / \""
                + shown.extras.getString(Notification.EXTRA_TEXT) + "\"");

        // Removing an id also withdraws its shown notification, so the second count reads what is
        // left after the stamina entry is gone.
        manager.removeLocalNotification("stamina");
        say("LocalNotificationManager.removeLocalNotification(\"stamina\")", shadowOf(alarms).getScheduledAlarms().size()
                + " alarms, " + shadowOf(notifications).size() + " shown");
        manager.removeAllLocalNotifications();
        say("LocalNotificationManager.removeAllLocalNotifications()", shadowOf(alarms).getScheduledAlarms().size() + " alarms");

        NotificationStatus status = new NotificationStatus(activity);
        say("NotificationStatus.areNotificationsEnabled()", status.areNotificationsEnabled());
        // OpenAppSettings starts its intent from the activity passed to NotificationStatus, so the
        // intent is read back from that activity's shadow.
        status.OpenAppSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        say("NotificationStatus.OpenAppSettings()", settings.getAction() + " " + settings.getData());
    }

    private static String setting(Application app, String name) {
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException, so a missing setting stops the run here.
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    private void noah(NoahAdServer server) throws Exception {
        // The game user id is static SDK state, set before any Noah screen opens.
        Noah.setGameUserId("player-1");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        String movie = server.url("/movie.mp4");
        // ShadowMediaPlayer can only prepare a data source that has registered media info: here a
        // 3000 ms duration with a 100 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie), new ShadowMediaPlayer.MediaInfo(3000, 100));
        // Request code 1 and the extras are what the movie screen reads; the activity is not
        // started yet, only recorded by the game's shadow.
        game.startActivityForResult(new Intent(game, NoahMovieFragmentActivity.class).putExtra("video_id", "v-1")
                .putExtra("video_url", movie).putExtra("title", "Watch for a reward").putExtra("notice", "30 gems")
                .putExtra("uid", "u-1").putExtra("orientation", 0), 1);
        NoahMovieFragmentActivity video = Robolectric.buildActivity(NoahMovieFragmentActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        // Idling lets the media player's preparation and the screen's posted setup run.
        shadowOf(Looper.getMainLooper()).idle();
        TextureView texture = Views.find(video.getWindow().getDecorView(), TextureView.class);
        System.out.println("[game] (Robolectric does not render: the example calls the TextureView's listener"
                + " for the surface and a drawn frame, as Android would)");
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        // Advancing the main looper clock by 1700 ms runs the delayed work posted within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        texture.getSurfaceTextureListener().onSurfaceTextureUpdated(texture.getSurfaceTexture());
        // The screen finishes after playback ends. By then it has sent its report and set its
        // result, so both can be read below.
        MainLooper.idleUntil(video::isFinishing);
        // The last request the server received is taken as the completion report.
        NoahAdServer.Received report = server.received.get(server.received.size() - 1);
        say("startActivityForResult(NoahMovieFragmentActivity, video v-1), watched to the end",
                "server got " + report.uri + " " + report.bodyText() + "\n       -> result " + shadowOf(video).getResultCode()
                + " video_id=" + shadowOf(video).getResultIntent().getStringExtra("video_id")
                + " video_comp_result=" + shadowOf(video).getResultIntent().getBooleanExtra("video_comp_result", false));

        Bitmap back = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        back.eraseColor(Color.DKGRAY);
        // The widget downloads its back and close images from these paths, so they must be served
        // before the activity is built.
        server.serve("/widget/back.png", "image/png", ImageUtil.createPNGImage(back));
        Bitmap close = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        close.eraseColor(Color.RED);
        server.serve("/widget/close.png", "image/png", ImageUtil.createPNGImage(close));
        // A one-element array lets the lambda store the result, since a captured local must be
        // effectively final.
        final String[] widgetResult = new String[1];
        // Noah.ResultHandler passes the widget's result code and link to this listener.
        Noah.setOnWidgetResultListener((result, link) -> widgetResult[0] = result + " link=\"" + link + "\"");
        NoahWidgetActivity widget = Robolectric.buildActivity(NoahWidgetActivity.class,
                new Intent(game, NoahWidgetActivity.class).putExtra("uid", "u-1").putExtra("orientation", 0)
                        .putExtra("background_color", "#336699").putExtra("widget_url", server.url("/widget/index.html"))
                        .putExtra("back_image_url", server.url("/widget/back.png"))
                        .putExtra("close_image_url", server.url("/widget/close.png"))).setup().get();
        // Focus is given by hand, and the next line waits until the activity has put a WebView
        // into its view tree.
        widget.onWindowFocusChanged(true);
        MainLooper.idleUntil(() -> Views.find(widget.getWindow().getDecorView(), WebView.class) != null);
        WebView page = Views.find(widget.getWindow().getDecorView(), WebView.class);
        System.out.println("[game] (Robolectric's WebView does not navigate: the example asks the activity's"
                + " WebViewClient about a tapped store link)");
        // market: is not http or https, so DeviceOrientationUtil.isLinkUrl counts it as a link for
        // the game.
        page.getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=game.friend");
        // The result arrives through a posted message, so the loop runs until the listener has
        // written it.
        MainLooper.idleUntil(() -> widgetResult[0] != null);
        say("NoahWidgetActivity shows " + shadowOf(page).getLastLoadedUrl() + ", the player taps a store link",
                "Noah result " + widgetResult[0]);
    }

    private void framework(NoahAdServer server) throws Exception {
        server.serve("/notice.txt", "text/plain", "Maintenance at 15:00".getBytes("UTF-8"));
        server.serve("/config.json", "application/json", "{\"version\":3,\"events\":[\"a\",\"b\"]}".getBytes());
        Bitmap banner = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        banner.eraseColor(Color.MAGENTA);
        server.serve("/banner.png", "image/png", ImageUtil.createPNGImage(banner));

        // The callbacks share one slot. It is cleared before each request so that idleUntil waits
        // for that request's own answer.
        final Object[] got = new Object[1];
        HttpRequest text = HttpRequestFactory.create(server.url("/notice.txt"));
        // The callback receives the response, the loader's data and an error.
        text.requestAsync(new StringContentLoader(), (resp, data, error) -> got[0] = resp.getStatusCode() + " " + data);
        MainLooper.idleUntil(() -> got[0] != null);
        say("GET /notice.txt with StringContentLoader", got[0]);

        got[0] = null;
        HttpRequest json = HttpRequestFactory.create(server.url("/config.json"));
        // The parameter goes into the query string of this GET, which is why the server's second
        // received request shows it.
        json.addParam("lang", "ja");
        json.requestAsync(new JsonContentLoader(), (resp, data, error) -> got[0] = data);
        MainLooper.idleUntil(() -> got[0] != null);
        // Index 1 is the second request this server received, after /notice.txt.
        say("GET /config.json?lang=ja with JsonContentLoader", got[0] + "  (server saw " + server.received.get(1).uri + ")");

        got[0] = null;
        ImageDownloader.getInstance().downloadImage(server.url("/banner.png"),
                (url, bitmap, error) -> got[0] = bitmap.getWidth() + "x" + bitmap.getHeight()
                        + " colour " + Integer.toHexString(bitmap.getPixel(0, 0)));
        MainLooper.idleUntil(() -> got[0] != null);
        say("ImageDownloader.downloadImage /banner.png", got[0]);

        got[0] = null;
        // doInBackGround runs on the task's worker, and onFinished is given its result with a
        // status code; the sum of 1 to 100 is 5050.
        new Task<Integer>() {
            @Override
            public Integer doInBackGround() {
                int sum = 0;
                for (int i = 1; i <= 100; i++) {
                    sum += i;
                }
                return sum;
            }

            @Override
            public void onFinished(int statusCode, Integer result, Task.ErrorStatus errorStatus) {
                got[0] = "status " + statusCode + ", result " + result;
            }
        }.execute();
        MainLooper.idleUntil(() -> got[0] != null);
        say("Task on ThreadManager's pool (sum 1..100)", got[0]);

        // Each state callback appends its name, so trace shows the order the machine calls them
        // in; trim drops the last space.
        final StringBuilder trace = new StringBuilder();
        final StateMachine.State title = new StateMachine.State() {
            @Override public void onEnter() { trace.append("title.enter "); }
            @Override public void onExit() { trace.append("title.exit "); }
            // title declines every event.
            @Override public boolean handleEvent(int event, Object arg) { return false; }
        };
        StateMachine.State loading = new StateMachine.State() {
            @Override public void onEnter() { trace.append("loading.enter "); }
            @Override public void onExit() { trace.append("loading.exit "); }
            @Override
            public boolean handleEvent(int event, Object arg) {
                // loading answers any event by moving to title and returns true to mark it
                // handled.
                transitTo(title);
                return true;
            }
        };
        StateMachine machine = new StateMachine(loading);
        // start enters the initial state; it runs before any event is sent.
        machine.start();
        machine.sendEvent(1);
        say("StateMachine loading --1--> title", trace.toString().trim());

        // Data comes first and the key second, the same order NoahRequestHelper.sign uses.
        byte[] mac = Crypt.hmacSha256("video=1".getBytes(), "key".getBytes());
        StringBuilder hex = new StringBuilder();
        for (byte b : mac) {
            // %02x gives two lowercase hex digits per byte, so a 32-byte HMAC-SHA256 prints as 64
            // characters.
            hex.append(String.format("%02x", b));
        }
        say("Crypt.hmacSha256(\"video=1\", \"key\")", hex);
    }

    private void moderation(Application app) throws Exception {
        // The input mixes half-width katakana with full-width letters and a digit, so the output
        // shows how normalize treats each width.
        say("WidthNormalizer.normalize(\"ｹﾞｰﾑ ＡＢＣ１\")", WidthNormalizer.normalize("ｹﾞｰﾑ ＡＢＣ１"));
        Keyword plain = new Keyword(new JSONObject("{\"id\":1,\"type\":0,\"rank\":1,\"keyword\":\"ＢＡＤ\"}"));
        Keyword regex = new Keyword(new JSONObject("{\"id\":2,\"type\":1,\"rank\":1,\"keyword\":\"ﾊﾞｶ+\"}"));
        // Printing the keyword field shows how the constructor stores the text of a plain (type 0)
        // and a regex (type 1) keyword.
        say("Keyword type 0 \"ＢＡＤ\" / type 1 \"ﾊﾞｶ+\"", plain.keyword + " / " + regex.keyword);

        CommitListStore store = new CommitListStore(app);
        // Entries carry their timestamp as a string, and removeCommitted below names entries by
        // that timestamp alone.
        store.save(new JSONArray("[{\"timestamp\":\"100\",\"text\":\"hi\"},{\"timestamp\":\"200\",\"text\":\"yo\"}]"));
        say("CommitListStore.save + load", store.load());
        // Only a timestamp is given, so the second load shows which saved entries this matches and
        // removes.
        store.removeCommitted(new JSONArray("[{\"timestamp\":\"100\"}]"));
        say("CommitListStore.removeCommitted([100]) + load", store.load());
    }
}
