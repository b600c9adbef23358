package com.facebook;

/**
 * Stand-in for the Facebook SDK's access token (sign-in services are not rebuilt here): the user
 * id and token that came back from the login screen; the current one is the logged-in session.
 */
public class AccessToken {

    private static AccessToken current = null;

    private final String userId;

    private final String token;

    public AccessToken(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
