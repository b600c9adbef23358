package com.linecorp.linesdk.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

/**
 * Stand-in for LINE login (sign-in services are not rebuilt here). The login screen is
 * {@link LoginScreen}, started for a result; whoever plays the user answers with the extras
 * user_id and access_token, with no answer or an answer without access_token (cancelled), or with
 * an extra error. A login is kept as the current credential until the API client logs out.
 */
public class LineLoginApi {

    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_SCOPES = "scopes";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_ERROR = "error";

    private static LineCredential current = null;

    /** The stand-in's login screen: it shows nothing; its result is the user's answer. */
    public static class LoginScreen extends Activity {
    }

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        return new Intent(context, LoginScreen.class).putExtra(EXTRA_CHANNEL_ID, channelId)
                .putExtra(EXTRA_SCOPES, params.getScopes().toString());
    }

    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        if (data != null && data.hasExtra(EXTRA_ERROR)) {
            return new LineLoginResult(LineApiResponseCode.AUTHENTICATION_AGENT_ERROR, null, null,
                    new LineApiError(data.getStringExtra(EXTRA_ERROR)));
        }
        // A null intent counts as cancelled here; the LINE SDK gives an internal-error result
        // instead.
        if (data == null || !data.hasExtra(EXTRA_ACCESS_TOKEN)) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null, null, null);
        }
        current = new LineCredential(new LineAccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN)));
        return new LineLoginResult(LineApiResponseCode.SUCCESS, new LineProfile(data.getStringExtra(EXTRA_USER_ID)),
                current, null);
    }

    /** The kept login, or null. */
    public static LineCredential getCurrentCredential() {
        return current;
    }

    public static void clearCredential() {
        current = null;
    }
}
