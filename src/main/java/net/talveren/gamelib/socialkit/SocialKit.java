/*
 * Static front end that keeps at most one SocialProvider per platform constant and routes calls to
 * it. The host calls initialize first, then setConfig, then addPlatform for each platform. After
 * that it calls login or logout. It must forward every onActivityResult here so the provider that
 * started the sign-in screen can finish it.
 */
package net.talveren.gamelib.socialkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import net.talveren.gamelib.socialkit.provider.SocialProvider;

public class SocialKit {

    private static Context mContext = null;
    /**
     * Keyed by the SOCIAL_PLATFORM_* values from SocialProvider. It is filled only by addPlatform.
     */
    private static SparseArray<SocialProvider> mProviders = new SparseArray<>();
    private static final boolean DEBUG = false;
    private static final String VERSION = "1.1.11";

    private static final String TAG = SocialKit.class.getSimpleName();

    public static void initialize(Context context) {
        // addPlatform passes mContext to the provider constructors, and mContext stays null until
        // this runs.
        SocialKit.mContext = context.getApplicationContext();
    }

    public static void setConfig(String key, String value) {
        // Providers read their config in their constructors. So a value set after addPlatform for
        // that platform is not seen by that provider.
        SocialProvider.setConfig(key, value);
    }

    public static void addPlatform(int platform) {
        // A second add for the same platform is ignored, and the first provider is kept.
        if(mProviders.get(platform) != null) {
            return;
        }
        SocialProvider provider = SocialProvider.create(mContext, platform);
        // create returns null for an unknown platform or a failed constructor. Nothing is stored
        // then, and later login or logout calls for that platform return without doing anything.
        if (provider != null) {
            mProviders.put(platform, provider);
        }
    }

    public static void login(Activity activity, int platform, SocialListener<SocialUserAccount> listener) {
        SocialProvider provider = mProviders.get(platform);
        // If the platform was never added, the listener is never called.
        if (provider == null) {
            return;
        }
        provider.login(activity, listener);
    }

    public static void logout(int platform) {
        SocialProvider provider = mProviders.get(platform);
        if (provider == null) {
            return;
        }
        provider.logout();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every provider gets every result and filters by its own request code. Each call is
        // caught separately, so one provider that throws does not stop the rest.
        for (int i = 0; i < mProviders.size(); i++) {
            SocialProvider provider = mProviders.valueAt(i);
            try {
                provider.onActivityResult(requestCode, resultCode, data);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static String getVersion() {
        return VERSION;
    }
}
