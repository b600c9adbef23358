/*
 * Abstract base for the platform providers, with a factory and a shared config lookup. create maps
 * a SOCIAL_PLATFORM_* value to a concrete provider. Each provider constructor reads its settings
 * through getConfig. The lookup checks values set through setConfig first, then string resources,
 * then manifest meta-data. Subclasses implement login, logout and onActivityResult.
 */
package net.talveren.gamelib.socialkit.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

import net.talveren.gamelib.socialkit.SocialListener;
import net.talveren.gamelib.socialkit.SocialUserAccount;

public abstract class SocialProvider {

    protected static final boolean DEBUG = false;

    /**
     * These values are the keys SocialKit stores providers under, and the platform field in
     * SocialUserAccount.
     */
    public static final int SOCIAL_PLATFORM_FACEBOOK = 1;
    public static final int SOCIAL_PLATFORM_TWITTER = 2;
    public static final int SOCIAL_PLATFORM_GOOGLE = 3;
    public static final int SOCIAL_PLATFORM_LINE = 4;

    /**
     * Every provider reports each login failure with this code. The message goes first, followed
     * by a detail suffix.
     */
    public static final int ERROR_CODE_LOGIN_FAILED = 1100;
    public static final String ERROR_MESSAGE_LOGIN_FAILED = "Login Failed";
    
    private static final String TAG = SocialProvider.class.getSimpleName();

    /**
     * Static and shared by all providers. An entry here overrides a resource or meta-data value
     * with the same key.
     */
    protected static Map<String, String> mConfig = new HashMap<String, String>();

    public static SocialProvider create(Context context, int platform) {

        SocialProvider provider = null;
        // Each constructor is wrapped separately, so an Exception thrown while building one
        // provider yields null instead of escaping. An unknown platform number also yields null.
        switch (platform) {
            case SOCIAL_PLATFORM_FACEBOOK:
                try {
                    provider = new FacebookProvider(context);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case SOCIAL_PLATFORM_TWITTER:
                try {
                    provider = new TwitterProvider(context);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case SOCIAL_PLATFORM_GOOGLE:
                try {
                    provider = new GoogleProvider(context);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case SOCIAL_PLATFORM_LINE:
                try {
                    provider = new LINEProvider(context);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            default:
                break;
        }
        return provider;
    }

    public static void setConfig(String key, String value) {

        SocialProvider.mConfig.put(key, value);
    }

    protected String getConfig(Context context, String key) {

        try {
            // containsKey is checked, not a null value, so an override set to null is still
            // returned as null.
            if (SocialProvider.mConfig.containsKey(key)) {
                return SocialProvider.mConfig.get(key);
            }
            // getIdentifier returns 0 when no string resource has this name. The lookup then falls
            // through to meta-data.
            int resid = context.getResources().getIdentifier(key, "string", context.getPackageName());
            if (resid != 0) {
                return context.getResources().getString(resid);
            }
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                // When meta-data exists but has no such key, Bundle.getString gives null, not "".
                return ai.metaData.getString(key);
            }

        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        // Reached when the package lookup fails or the app has no meta-data; callers then get an
        // empty string.
        return "";
    }

    /**
     * Results are delivered to the listener later and asynchronously, not as a return value.
     */
    public abstract void login(Activity activity, final SocialListener<SocialUserAccount> finalListener);

    public abstract void logout();

    /**
     * The host must forward this for sign-in screens started with startActivityForResult to
     * finish.
     */
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
