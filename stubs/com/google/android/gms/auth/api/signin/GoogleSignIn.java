package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google sign-in (sign-in services are not rebuilt here). The sign-in screen is
 * {@link SignInScreen}, started for a result; whoever plays the user answers with the extras id and
 * id_token, or with no account (cancelled) or an extra error. The signed-in account is kept, so that
 * a silent sign-in finds it and signOut clears it.
 */
public class GoogleSignIn {

    public static final String EXTRA_CLIENT_ID = "client_id";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_ERROR = "error";

    static GoogleSignInAccount signedIn = null;

    /** The stand-in's sign-in screen: it shows nothing; its result is the user's answer. */
    public static class SignInScreen extends Activity {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /** What Auth.GoogleSignInApi offers. */
    public static class Api {
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || !data.hasExtra(EXTRA_ID)) {
                String error = (data == null) ? null : data.getStringExtra(EXTRA_ERROR);
                return new GoogleSignInResult(null, error == null ? "Status{statusCode=CANCELED}" : "Status{" + error + "}");
            }
            signedIn = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_ID_TOKEN));
            return new GoogleSignInResult(signedIn, "Status{statusCode=SUCCESS}");
        }
    }
}
