/*
 * Static entry points of the SDK: each public method passes its arguments unchanged to a static
 * method on c and returns whatever that call returns, keeping no state here. The nested interfaces
 * are the callbacks callers hand in, and a reward reaches a listener as a NoahGlossomAdReward.
 */
package jp.synotia.sdk;

import android.app.Activity;

import java.util.List;

public class NoahGlossom {

    public static void configure(Activity activity, String deltaDnaKey, List<String> environmentK) {
        c.a(activity, deltaDnaKey, environmentK);
    }

    public static void setUserIdentifier(String userId) {
        c.a(userId);
    }

    public static String getUserIdentifier() {
        return c.a();
    }

    public static boolean isReady(String campaignId) {
        return c.b(campaignId);
    }

    public static void showRewardVideo(String campaignId, AdListener listener) {
        c.a(campaignId, listener);
    }

    public static void setRewardListener(AdRewardListener listener) {
        c.a(listener);
    }

    public static void addAdAvailabilityListener(AdAvailableListener listener) {
        c.a(listener);
    }

    public static void addTestDevice(String hashedDeviceId) {
        c.c(hashedDeviceId);
    }

    public interface AdListener {
        void onAdStarted(String campaignId);
        void onAttemptFinished(String campaignId, boolean result);
    }

    public interface AdRewardListener {
        void onReward(NoahGlossomAdReward reward);
    }

    public interface AdAvailableListener {
        void onAdAvailabilityChange(String campaignId, boolean available);
    }

    /**
     * Its only usable constructor is package-private and the no-argument one is private, so only
     * code in jp.synotia.sdk can create a reward and fix its outcome; callers outside the package
     * can only read it.
     */
    public static class NoahGlossomAdReward {
        private boolean success;
        private NoahGlossomAdReward() {}
        NoahGlossomAdReward(boolean success) {
            this.success = success;
        }
        public boolean isSuccess() {
            return success;
        }
    }
}
