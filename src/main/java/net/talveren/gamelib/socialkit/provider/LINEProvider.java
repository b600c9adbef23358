/*
 * Signs in with the LINE SDK using the profile scope and a channel ID read through getConfig.
 * login stores the listener and starts LINE's login screen under a fixed request code.
 * onActivityResult turns the returned result into a success or error for that listener. logout
 * revokes the session through a LineApiClient on a background thread.
 */
package net.talveren.gamelib.socialkit.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import java.util.Arrays;

import net.talveren.gamelib.socialkit.SocialListener;
import net.talveren.gamelib.socialkit.SocialUserAccount;

public class LINEProvider extends SocialProvider {

    private static final String LINE_CHANNEL_ID_KEY = "line_channel_id";
    private String mChannelId = null;
    /**
     * Unlike GoogleProvider, this request code cannot be changed through config.
     */
    private static final int REQUEST_CODE = 8001;

    private LineApiClient mLineApiClient;
    private static final String TAG = LINEProvider.class.getSimpleName();
    /**
     * Stored because the result arrives later in onActivityResult. Each login replaces the
     * previous listener.
     */
    private SocialListener<SocialUserAccount> mLoginListener = null;

    public LINEProvider(Context context) {
        mChannelId = getConfig(context, LINE_CHANNEL_ID_KEY);
        // The client is built once with the channel ID, and logout uses it.
        mLineApiClient = new LineApiClientBuilder(context, mChannelId).build();
    }

    @Override
    public void login(Activity activity, final SocialListener<SocialUserAccount> listener) {
        mLoginListener = listener;

        Intent loginIntent = LineLoginApi.getLoginIntent(
                activity.getApplicationContext(),
                mChannelId,
                new LineAuthenticationParams.Builder()
                        .scopes(Arrays.asList(Scope.PROFILE))
                        .build());

        activity.startActivityForResult(loginIntent, REQUEST_CODE);
    }

    @Override
    public void logout() {
        // The client's logout makes a blocking call, so it runs off the calling thread. The
        // returned response is discarded.
        new AsyncTask<Void, Void, LineApiResponse<?>>() {
            @Override
            protected LineApiResponse<?> doInBackground(Void... voids) {
                return mLineApiClient.logout();
            }
        }.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) {
            return;
        }

        LineLoginResult result = LineLoginApi.getLoginResultFromIntent(intent);

        // SUCCESS builds the account, CANCEL reports a failure ending in ": Cancelled", and every
        // other code reports the error data's text.
        switch (result.getResponseCode()) {
            case SUCCESS:
                String userId = result.getLineProfile().getUserId();
                // The LINE access token string becomes the account's credential.
                String cred = result.getLineCredential().getAccessToken().getTokenString();
                SocialUserAccount sua = new SocialUserAccount(SOCIAL_PLATFORM_LINE, userId, cred);
                if (mLoginListener != null) {
                    mLoginListener.onSuccess(sua);
                }
                break;
            case CANCEL:
                if (mLoginListener != null) {
                    mLoginListener.onError(ERROR_CODE_LOGIN_FAILED, ERROR_MESSAGE_LOGIN_FAILED + ": Cancelled");
                }
                break;
            default:
                if (mLoginListener != null) {
                    mLoginListener.onError(ERROR_CODE_LOGIN_FAILED, ERROR_MESSAGE_LOGIN_FAILED + ":" + result.getErrorData().toString());
                }
        }
    }
}
