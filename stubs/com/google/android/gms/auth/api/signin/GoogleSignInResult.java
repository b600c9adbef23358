package com.google.android.gms.auth.api.signin;

/** Stand-in for a Google sign-in result: the account, or none, and a status text. */
public class GoogleSignInResult {

    private final GoogleSignInAccount account;

    private final String status;

    GoogleSignInResult(GoogleSignInAccount account, String status) {
        this.account = account;
        this.status = status;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }

    /**
     * A text here, unlike Play services' Status object.
     */
    public String getStatus() {
        return status;
    }
}
