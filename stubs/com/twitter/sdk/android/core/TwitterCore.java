package com.twitter.sdk.android.core;

/** Stand-in for the Twitter SDK's core: the session manager and the app's auth config. */
public class TwitterCore {

    private static final TwitterCore instance = new TwitterCore();

    private final SessionManager<TwitterSession> sessionManager = new SessionManager<TwitterSession>();

    /**
     * Unlike the SDK, works uninitialized.
     */
    public static TwitterCore getInstance() {
        return instance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    public TwitterAuthConfig getAuthConfig() {
        return Twitter.authConfig;
    }
}
