package com.twitter.sdk.android.core;

import android.content.Context;

/**
 * Stand-in for the Twitter SDK's set-up: keeps the app's auth config; without one given, the SDK
 * would read its own, which the stand-in does not have.
 */
public class Twitter {

    static TwitterAuthConfig authConfig = null;

    public static void initialize(TwitterConfig config) {
        authConfig = config.authConfig;
    }

    public static void initialize(Context context) {
        authConfig = null;
    }
}
