package com.facebook;

/**
 * Stand-in for the Facebook SDK's settings: the auto-init flag, and the request codes that are
 * Facebook's (from LOGIN_REQUEST_CODE on, a hundred of them).
 */
public class FacebookSdk {

    public static final int LOGIN_REQUEST_CODE = 64206;

    private static boolean autoInitEnabled = false;

    public static boolean getAutoInitEnabled() {
        return autoInitEnabled;
    }

    public static void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public static void fullyInitialize() {
        // The stand-in has nothing to load.
    }

    public static boolean isFacebookRequestCode(int requestCode) {
        return requestCode >= LOGIN_REQUEST_CODE && requestCode < LOGIN_REQUEST_CODE + 100;
    }
}
