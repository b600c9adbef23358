package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Stand-in for Twitter's authorization client (sign-in services are not rebuilt here). The login
 * screen is {@link AuthScreen}, started for a result with the app's consumer key; whoever plays the
 * user answers RESULT_OK with the extras user_id, token and secret, RESULT_CANCELED, or an extra
 * error. A login becomes the active session.
 */
public class TwitterAuthClient {

    public static final String EXTRA_CONSUMER_KEY = "consumer_key";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_SECRET = "secret";
    public static final String EXTRA_ERROR = "error";

    private Callback<TwitterSession> pending = null;

    /** The stand-in's login screen: it shows nothing; its result is the user's answer. */
    public static class AuthScreen extends Activity {
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        // Unlike the SDK, nulls aren't rejected, and a second call replaces the pending callback
        // instead of failing as already in progress.
        pending = callback;
        TwitterAuthConfig config = TwitterCore.getInstance().getAuthConfig();
        Intent intent = new Intent(activity, AuthScreen.class)
                .putExtra(EXTRA_CONSUMER_KEY, config == null ? null : config.getConsumerKey());
        activity.startActivityForResult(intent, TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE);
    }

    public void cancelAuthorize() {
        pending = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback<TwitterSession> callback = pending;
        pending = null;
        if (callback == null || requestCode != TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE) {
            return;
        }
        if (data != null && data.hasExtra(EXTRA_ERROR)) {
            callback.failure(new TwitterException(data.getStringExtra(EXTRA_ERROR)));
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            callback.failure(new TwitterException("Authorization failed, request was canceled."));
        } else {
            TwitterSession session = new TwitterSession(Long.parseLong(data.getStringExtra(EXTRA_USER_ID)),
                    new TwitterAuthToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_SECRET)));
            TwitterCore.getInstance().getSessionManager().setActiveSession(session);
            callback.success(new Result<TwitterSession>(session));
        }
    }
}
