package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

/** Stand-in for Google Play services' Auth entry point: the sign-in API. */
public class Auth {
    public static final GoogleSignIn.Api GoogleSignInApi = new GoogleSignIn.Api();
}
