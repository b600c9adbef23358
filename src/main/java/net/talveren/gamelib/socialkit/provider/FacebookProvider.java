/*
 * Signs in with the Facebook SDK's LoginManager using only the public_profile permission. login
 * registers a callback on the provider's CallbackManager and starts the login. The result comes
 * back through onActivityResult into that manager, which fires the callback. The SDK's auto-init
 * flag is turned on for the login and restored afterwards.
 */
package net.talveren.gamelib.socialkit.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import net.talveren.gamelib.socialkit.SocialListener;
import net.talveren.gamelib.socialkit.SocialUserAccount;

public class FacebookProvider extends SocialProvider {

    /**
     * Holds the auto-init setting as it was at construction. It decides whether login must enable
     * the SDK and whether each callback must turn it off again.
     */
    private boolean mIsPresetAutoInitEnabled = false;
    private CallbackManager mCallbackManager;
    private static final String TAG = FacebookProvider.class.getSimpleName();

    public FacebookProvider(Context context) {
        mIsPresetAutoInitEnabled = FacebookSdk.getAutoInitEnabled();
        Log.i(TAG, "Facebook AutoInitEnabled = " + mIsPresetAutoInitEnabled);
        mCallbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void login(Activity activity, final SocialListener<SocialUserAccount> finalListener) {

        // If the app had auto-init off, the SDK is enabled and fully initialized just for this
        // login.
        if (!mIsPresetAutoInitEnabled) {
            FacebookSdk.setAutoInitEnabled(true);
            FacebookSdk.fullyInitialize();
        }

        // A callback is registered on the same CallbackManager at each login. The result arrives
        // only when the host forwards onActivityResult.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // All three outcomes turn auto-init back off when it was off at construction, so
                // the app's setting survives the login.
                if (!mIsPresetAutoInitEnabled) {
                    FacebookSdk.setAutoInitEnabled(false);
                }
                AccessToken accessToken = loginResult.getAccessToken();
                // The Facebook user ID and the access token string become the account's ID and
                // credential.
                SocialUserAccount sua = new SocialUserAccount(SOCIAL_PLATFORM_FACEBOOK, accessToken.getUserId(), accessToken.getToken());
                if (finalListener != null) finalListener.onSuccess(sua);
            }

            @Override
            public void onCancel() {
                if (!mIsPresetAutoInitEnabled) {
                    FacebookSdk.setAutoInitEnabled(false);
                }
                // A cancel is reported as a failure with ERROR_CODE_LOGIN_FAILED, and the message
                // ends in ": Cancelled".
                if (finalListener != null) finalListener.onError(ERROR_CODE_LOGIN_FAILED, ERROR_MESSAGE_LOGIN_FAILED + ": Cancelled");
            }

            @Override
            public void onError(FacebookException e) {
                if (!mIsPresetAutoInitEnabled) {
                    FacebookSdk.setAutoInitEnabled(false);
                }
                if (finalListener != null) finalListener.onError(ERROR_CODE_LOGIN_FAILED, ERROR_MESSAGE_LOGIN_FAILED + ":" + e.getMessage());
            }
        });

        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
    }

    @Override
    public void logout() {
        // With no current token there is nothing to revoke, so no request is sent.
        if (AccessToken.getCurrentAccessToken() == null) {
            return; // already logged out
        }

        // An asynchronous Graph DELETE on the user's permissions runs first. onCompleted then
        // calls logOut without looking at the response, so the local session is cleared only after
        // the request finishes.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                LoginManager.getInstance().logOut();
            }
        }).executeAsync();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored, leaving them to other providers.
        if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

}
