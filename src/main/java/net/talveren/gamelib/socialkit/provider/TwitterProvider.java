/*
 * Signs in through the Twitter SDK's TwitterAuthClient. The constructor sets up Twitter with an
 * API key and secret from getConfig, or with the SDK's own setup when either is missing. login
 * reports the session's user ID and combined token to the listener. onActivityResult passes the
 * matching result back into the auth client.
 */
package net.talveren.gamelib.socialkit.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import net.talveren.gamelib.socialkit.SocialListener;
import net.talveren.gamelib.socialkit.SocialUserAccount;

public class TwitterProvider extends SocialProvider {

    private TwitterAuthClient mTwitterAuthClient;
    private static final String TWITTER_API_KEY = "twitter_api_key";
    private static final String TWITTER_API_SECRET = "twitter_api_secret";
    private static final String TAG = TwitterProvider.class.getSimpleName();

    public TwitterProvider(Context context) {
        String api_key = getConfig(context, TWITTER_API_KEY);
        String api_secret = getConfig(context, TWITTER_API_SECRET);
        // Explicit config is used only when both values are non-empty. Otherwise
        // Twitter.initialize(context) does its own setup.
        if (!TextUtils.isEmpty(api_key) && !TextUtils.isEmpty(api_secret)) {
            TwitterAuthConfig authConfig = new TwitterAuthConfig(api_key, api_secret);
            TwitterConfig config = new TwitterConfig.Builder(context)
                    .twitterAuthConfig(authConfig)
                    .build();
            Twitter.initialize(config);
        }
        else {
            Twitter.initialize(context);
        }
        mTwitterAuthClient = new TwitterAuthClient();
    }

    @Override
    public void login(Activity activity, final SocialListener<SocialUserAccount> finalListener) {
        // Any sign-in still pending on this client is cancelled before a new one starts.
        mTwitterAuthClient.cancelAuthorize();
        mTwitterAuthClient.authorize(activity, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // Success
                TwitterSession session = result.data;
                // The numeric user ID becomes its decimal string.
                String id = Long.toString(session.getUserId());
                TwitterAuthToken authToken = session.getAuthToken();
                // Token and secret are joined with a comma, for example token "abc" and secret
                // "xyz" give "abc,xyz".
                String cred = authToken.token + "," + authToken.secret;
                SocialUserAccount sua = new SocialUserAccount(SOCIAL_PLATFORM_TWITTER, id, cred);
                if (finalListener != null) finalListener.onSuccess(sua);
            }

            @Override
            public void failure(TwitterException exception) {
                // Failure
                if (finalListener != null) finalListener.onError(ERROR_CODE_LOGIN_FAILED, ERROR_MESSAGE_LOGIN_FAILED + ":" + exception.getMessage());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the SDK's default auth request code is forwarded to the client.
        if (requestCode == TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE){
            mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void logout() {
        // Only the locally stored active session is cleared, and no request is sent.
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }
}
