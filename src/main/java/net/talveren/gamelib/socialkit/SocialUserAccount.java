/*
 * Immutable holder for the platform constant, user ID and credential that a provider passes to the
 * login listener.
 */
package net.talveren.gamelib.socialkit;

public class SocialUserAccount {

    private String mUserID = null;
    private String mAccessToken = null;
    private int mPlatform = 0;

    /**
     * The credential form depends on the provider. Google gives an ID token, Facebook and LINE
     * give an access token, and Twitter gives token and secret joined by a comma.
     */
    public SocialUserAccount(int platform, String userID, String accessToken) {
        this.mPlatform = platform;
        this.mUserID = userID;
        this.mAccessToken = accessToken;
    }

    public int getPlatform() {
        return this.mPlatform;
    }

    public String getUserID() {
        return this.mUserID;
    }

    public String getAccessToken() {
        return this.mAccessToken;
    }

}
