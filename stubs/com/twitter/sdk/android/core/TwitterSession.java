package com.twitter.sdk.android.core;

/** Stand-in for a Twitter session: the user id and the auth token. */
public class TwitterSession {

    private final long userId;

    private final TwitterAuthToken authToken;

    /**
     * SDK order: token, id, name.
     */
    public TwitterSession(long userId, TwitterAuthToken authToken) {
        this.userId = userId;
        this.authToken = authToken;
    }

    public long getUserId() {
        return userId;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }
}
