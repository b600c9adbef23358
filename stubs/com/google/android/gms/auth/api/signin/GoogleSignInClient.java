package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

/** Stand-in for the Google sign-in client: the screen's intent, silent sign-in, sign-out. */
public class GoogleSignInClient {

    private final Context context;

    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(context, GoogleSignIn.SignInScreen.class)
                .putExtra(GoogleSignIn.EXTRA_CLIENT_ID, options.getServerClientId());
    }

    /** Succeeds with the kept account, fails when nobody is signed in. */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.signedIn;
        return account != null ? Task.forResult(account) : Task.<GoogleSignInAccount>forFailure();
    }

    /**
     * Returns nothing here; Play services' signOut returns a Task.
     */
    public void signOut() {
        GoogleSignIn.signedIn = null;
    }
}
