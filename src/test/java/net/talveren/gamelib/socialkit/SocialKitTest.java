/*
 * Drives SocialKit's Unity bridge end to end. SocialKitWrapper starts LoginActivity from the game
 * activity, the provider behind it opens its own sign-in screen, and the test plays that screen's
 * result back through Robolectric shadows. Outcomes are read from UnityPlayer.received, where each
 * entry holds a target object, a method name and a JSON payload. setUp resets SocialKit's static
 * provider array and SocialProvider's static config by reflection and signs out of each SDK, since
 * that state lasts across tests. A test calls init, then login, then answer.
 */
package net.talveren.gamelib.socialkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.twitter.sdk.android.core.TwitterCore;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import net.talveren.gamelib.socialkit.provider.SocialProvider;
import net.talveren.gamelib.socialkit.unity.LoginActivity;
import net.talveren.gamelib.socialkit.unity.SocialKitWrapper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import testsupport.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class SocialKitTest {
    /**
     * These platform ids are passed to SocialKitWrapper. The same ints key the provider array and
     * come back as platform in LoginSuccess.
     */
    private static final int FACEBOOK = 1;
    private static final int TWITTER = 2;
    private static final int GOOGLE = 3;
    private static final int LINE = 4;

    /**
     * The game's activity: LoginActivity is started from it for a result, and
     * UnityPlayer.currentActivity points to it.
     */
    private Activity game;

    @Before
    public void setUp() throws Exception {
        // A fresh game process: SocialKit's and the SDKs' state start empty.
        providers().clear();
        // mConfig is a static map in SocialProvider that holds the configuration given to init;
        // clearing it keeps one test's config out of the next.
        Field config = SocialProvider.class.getDeclaredField("mConfig");
        config.setAccessible(true);
        ((Map<?, ?>) config.get(null)).clear();
        AccessToken.setCurrentAccessToken(null);
        LineLoginApi.clearCredential();
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        UnityPlayer.received.clear();
        // setup() takes the activity through its lifecycle to resumed, so it can start
        // LoginActivity.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
    }

    @SuppressWarnings("unchecked")
    private static SparseArray<SocialProvider> providers() throws Exception {
        Field field = SocialKit.class.getDeclaredField("mProviders");
        field.setAccessible(true);
        return (SparseArray<SocialProvider>) field.get(null);
    }

    private void init(Map<String, String> config) {
        // Passes a copy of the map and always registers all four platforms.
        SocialKitWrapper.init(new HashMap<String, String>(config), new int[] {FACEBOOK, TWITTER, GOOGLE, LINE});
    }

    /**
     * Checks that the wrapper asked the game to open LoginActivity, then builds that activity from
     * the same intent so it can open the provider's sign-in screen.
     */
    private LoginActivity login(int platform) {
        SocialKitWrapper.login(platform);
        Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Plays the user on the sign-in screen the provider opened; returns the screen's intent. */
    private Intent answer(LoginActivity activity, int resultCode, Intent data) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // receiveResult matches the screen's intent to its request code and delivers resultCode
        // and data to LoginActivity.
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
        return screen.intent;
    }

    private JSONObject lastMessage(String method) throws Exception {
        // Only the newest message is checked, so callers assert right after the call that produced
        // it.
        String[] message = UnityPlayer.received.get(UnityPlayer.received.size() - 1);
        assertEquals("GameLibSocialKitReceiver", message[0]);
        assertEquals(method, message[1]);
        return new JSONObject(message[2]);
    }

    /**
     * Takes key and value pairs in turn, so the number of arguments must be even.
     */
    private static Intent account(String... extras) {
        Intent data = new Intent();
        for (int i = 0; i < extras.length; i += 2) {
            data.putExtra(extras[i], extras[i + 1]);
        }
        return data;
    }

    private void assertSuccess(int platform, String userId, String token) throws Exception {
        JSONObject message = lastMessage("LoginSuccess");
        assertEquals(platform, message.getInt("platform"));
        assertEquals(userId, message.getString("user_id"));
        assertEquals(token, message.getString("access_token"));
    }

    @Test
    public void loginOnEachPlatformReachesUnity() throws Exception {
        init(new HashMap<String, String>());

        LoginActivity activity = login(FACEBOOK);
        answer(activity, Activity.RESULT_OK, account("user_id", "fb-1", "access_token", "fb-token"));
        assertSuccess(FACEBOOK, "fb-1", "fb-token");
        assertTrue(activity.isFinishing());

        activity = login(TWITTER);
        // Twitter's token and secret reach Unity as one access_token joined by a comma, as in
        // tw-token,tw-secret.
        Intent screen = answer(activity, Activity.RESULT_OK, account("user_id", "12345", "token", "tw-token", "secret", "tw-secret"));
        assertEquals("game-consumer-key", screen.getStringExtra("consumer_key"));
        assertSuccess(TWITTER, "12345", "tw-token,tw-secret");
        assertTrue(activity.isFinishing());

        activity = login(GOOGLE);
        // Google's result carries id and id_token rather than user_id and access_token.
        screen = answer(activity, Activity.RESULT_OK, account("id", "g-1", "id_token", "g-token"));
        assertEquals("game-client-id.apps.example", screen.getStringExtra("client_id"));
        assertSuccess(GOOGLE, "g-1", "g-token");
        assertTrue(activity.isFinishing());

        activity = login(LINE);
        screen = answer(activity, Activity.RESULT_OK, account("user_id", "line-1", "access_token", "line-token"));
        assertEquals("game-line-channel", screen.getStringExtra("channel_id"));
        assertSuccess(LINE, "line-1", "line-token");
        assertTrue(activity.isFinishing());
        // Exactly one LoginSuccess was sent per platform, and nothing else.
        assertEquals(4, UnityPlayer.received.size());
    }

    @Test
    public void aLoginOutlivesARecreatedLoginScreen() throws Exception {
        init(new HashMap<String, String>());
        SocialKitWrapper.login(GOOGLE);
        ActivityController<LoginActivity> screen =
                Robolectric.buildActivity(LoginActivity.class, shadowOf(game).getNextStartedActivityForResult().intent).setup();
        // The sign-in screen is captured before recreation so that its request code can be
        // replayed on the new instance.
        ShadowActivity.IntentForResult signIn = shadowOf(screen.get()).getNextStartedActivityForResult();
        // The screen turns while the player signs in.
        screen.recreate();
        // The result goes to the recreated instance, and Unity still receives LoginSuccess.
        shadowOf(screen.get()).callOnActivityResult(signIn.requestCode, Activity.RESULT_OK, account("id", "g-1", "id_token", "g-token"));
        assertSuccess(GOOGLE, "g-1", "g-token");
        assertTrue(screen.get().isFinishing());
    }

    private void assertFailed(String text) throws Exception {
        JSONObject message = lastMessage("LoginFailed");
        // Every failure in these tests reports code 1100; only the message text differs by
        // platform and cause.
        assertEquals(1100, message.getInt("code"));
        assertEquals(text, message.getString("message"));
    }

    @Test
    public void cancelledAndFailedLoginsReachUnityAsLoginFailed() throws Exception {
        init(new HashMap<String, String>());
        LoginActivity activity = login(FACEBOOK);
        answer(activity, Activity.RESULT_CANCELED, null);
        // A Facebook cancel puts a space after the colon, while an error text from the result
        // follows the colon directly.
        assertFailed("Login Failed: Cancelled");
        assertTrue(activity.isFinishing());
        answer(login(FACEBOOK), Activity.RESULT_OK, account("error", "network down"));
        assertFailed("Login Failed:network down");

        answer(login(TWITTER), Activity.RESULT_CANCELED, null);
        // Twitter reports its cancel with the SDK's own error text rather than Cancelled.
        assertFailed("Login Failed:Authorization failed, request was canceled.");
        answer(login(TWITTER), Activity.RESULT_OK, account("error", "bad key"));
        assertFailed("Login Failed:bad key");

        answer(login(GOOGLE), Activity.RESULT_CANCELED, null);
        // A Google cancel comes through as the status string.
        assertFailed("Login Failed:Status{statusCode=CANCELED}");

        answer(login(LINE), Activity.RESULT_CANCELED, null);
        assertFailed("Login Failed: Cancelled");
        LoginActivity line = login(LINE);
        // LINE treats a cancel with empty data the same as a cancel with no data.
        answer(line, Activity.RESULT_CANCELED, new Intent());
        assertFailed("Login Failed: Cancelled");
        assertTrue(line.isFinishing());
        answer(login(LINE), Activity.RESULT_OK, account("error", "server"));
        assertFailed("Login Failed:LineApiError{message='server'}");
        // Failed logins leave no Facebook token and no LINE credential behind.
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(LineLoginApi.getCurrentCredential());
    }

    @Test
    public void googleForPurchasesSignsInSilentlyTheSecondTime() throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        // With google_request_code set, the sign-in screen opens with request code 77.
        config.put("google_use_for_iap", "true");
        config.put("google_request_code", "77");
        init(config);
        LoginActivity first = login(GOOGLE);
        ShadowActivity.IntentForResult screen = shadowOf(first).getNextStartedActivityForResult();
        assertEquals(77, screen.requestCode);
        shadowOf(first).receiveResult(screen.intent, Activity.RESULT_OK, account("id", "g-1", "id_token", "g-token"));
        assertSuccess(GOOGLE, "g-1", "g-token");

        // The second login finds the existing Google account and finishes without opening any
        // screen, then sends the same LoginSuccess again.
        LoginActivity second = login(GOOGLE);
        assertNull(shadowOf(second).getNextStartedActivityForResult());
        assertTrue(second.isFinishing());
        assertSuccess(GOOGLE, "g-1", "g-token");
        // Exactly the two LoginSuccess messages were sent.
        assertEquals(2, UnityPlayer.received.size());
    }

    @Test
    public void logoutClearsEachPlatformsSession() throws Exception {
        init(new HashMap<String, String>());
        answer(login(FACEBOOK), Activity.RESULT_OK, account("user_id", "fb-1", "access_token", "fb-token"));
        answer(login(TWITTER), Activity.RESULT_OK, account("user_id", "1", "token", "t", "secret", "s"));
        answer(login(GOOGLE), Activity.RESULT_OK, account("id", "g-1", "id_token", "g-token"));
        answer(login(LINE), Activity.RESULT_OK, account("user_id", "line-1", "access_token", "line-token"));
        assertNotNull(AccessToken.getCurrentAccessToken());
        assertNotNull(TwitterCore.getInstance().getSessionManager().getActiveSession());
        assertNotNull(LineLoginApi.getCurrentCredential());

        SocialKitWrapper.logout(FACEBOOK);
        SocialKitWrapper.logout(TWITTER);
        SocialKitWrapper.logout(GOOGLE);
        SocialKitWrapper.logout(LINE);
        // Some logouts finish later on the main looper, so it runs until both the Facebook token
        // and the LINE credential are gone.
        MainLooper.idleUntil(() -> AccessToken.getCurrentAccessToken() == null && LineLoginApi.getCurrentCredential() == null);
        assertNull(TwitterCore.getInstance().getSessionManager().getActiveSession());
        // Google: nobody is signed in any more, so a silent sign-in fails.
        assertFalse(GoogleSignIn.getClient(game, GoogleSignInOptions.DEFAULT_SIGN_IN).silentSignIn().isSuccessful());
    }

    @Test
    public void initAndConfigRules() throws Exception {
        // setConfig wins over the string resource.
        Map<String, String> config = new HashMap<String, String>();
        config.put("twitter_api_key", "key-from-config");
        init(config);
        // Four providers exist, one for each platform given to init.
        assertEquals(4, providers().size());
        SocialProvider facebook = providers().get(FACEBOOK);
        SocialKit.addPlatform(FACEBOOK);
        SocialKit.addPlatform(9);
        // Adding a platform that is already present keeps the existing provider, and the unknown
        // id 9 adds nothing, so the size stays 4.
        assertSame(facebook, providers().get(FACEBOOK));
        assertEquals(4, providers().size());
        assertEquals("key-from-config", answer(login(TWITTER), Activity.RESULT_CANCELED, null).getStringExtra("consumer_key"));

        // Platform 0 closes at once; a platform never added calls nothing.
        LoginActivity none = login(0);
        assertTrue(none.isFinishing());
        // Clearing received lets the final check prove that neither the login nor the logout of a
        // missing platform sent a message.
        UnityPlayer.received.clear();
        providers().remove(LINE);
        LoginActivity notAdded = login(LINE);
        assertNull(shadowOf(notAdded).getNextStartedActivityForResult());
        SocialKitWrapper.logout(LINE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityPlayer.received.isEmpty());

        // An app without any manifest meta-data still gets every provider.
        providers().clear();
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = null;
        init(new HashMap<String, String>());
        assertEquals(4, providers().size());
    }
}
