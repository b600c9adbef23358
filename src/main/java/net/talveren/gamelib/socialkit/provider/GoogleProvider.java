/*
 * Signs in with Google Sign-In, using a client ID and options read through getConfig. login stores
 * the listener and either starts the sign-in screen or first tries a silent sign-in.
 * onActivityResult picks out the sign-in result by request code and reports it to the stored
 * listener.
 */
package net.talveren.gamelib.socialkit.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import net.talveren.gamelib.socialkit.SocialListener;
import net.talveren.gamelib.socialkit.SocialUserAccount;

public class GoogleProvider extends SocialProvider {

    private GoogleSignInClient mGoogleSignInClient;
    private static final String CLIENT_ID_KEY = "google_client_id";
    private static final String REQUEST_CODE_KEY = "google_request_code";
    private static final String USE_FOR_IAP = "google_use_for_iap";
    /**
     * True only when the config value is exactly "true". It adds the email scope and makes login
     * try a silent sign-in first.
     */
    private boolean mUseForIAP = false;
    private static final int DEFAULT_REQUEST_CODE = 9001;
    /**
     * Starts at 9001 and is replaced by a parsed config value. For example, "7000" gives 7000,
     * while "abc" prints the stack trace and keeps 9001.
     */
    private int mRequestCode = DEFAULT_REQUEST_CODE;
    private static final String TAG = GoogleProvider.class.getSimpleName();
    /**
     * Kept because the result arrives later in onActivityResult. A second login replaces the
     * listener of the first.
     */
    private SocialListener<SocialUserAccount> mLoginListener = null;

    public GoogleProvider(Context context) {
        String client_id = getConfig(context, CLIENT_ID_KEY);
        mUseForIAP = "true".equals(getConfig(context, USE_FOR_IAP));
        GoogleSignInOptions gso;
        if (mUseForIAP) {
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(client_id)
                    .requestEmail()
                    .build();
        }
        else {
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(client_id)
                    .build();
        }

        mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
        String val = getConfig(context, REQUEST_CODE_KEY);
        // isEmpty is true for both "" and null from getConfig, and in both cases the default
        // request code stays.
        if(!TextUtils.isEmpty(val)) {
            try {
                mRequestCode = Integer.parseInt(val);
            } catch(NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void login(final Activity activity, final SocialListener<SocialUserAccount> listener) {
        mLoginListener = listener;

        if (mUseForIAP) {
            // In IAP mode, silentSignIn is tried first. It can finish without any screen being
            // shown.
            Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
            task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    // A successful silent sign-in reports at once. Otherwise the interactive
                    // sign-in screen is launched, and its result comes back through
                    // onActivityResult.
                    if (task.isSuccessful()) {
                        // There's immediate result available.
                        GoogleSignInAccount account = task.getResult();
                        // The account ID and the ID token requested with client_id become the user
                        // ID and credential.
                        SocialUserAccount sua = new SocialUserAccount(SOCIAL_PLATFORM_GOOGLE, account.getId(), account.getIdToken());
                        if (mLoginListener != null) {
                            mLoginListener.onSuccess(sua);
                        }
                    }
                    else {
                        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                        activity.startActivityForResult(signInIntent, mRequestCode);
                    }
                }
            });
        }
        else {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            activity.startActivityForResult(signInIntent, mRequestCode);
        }
    }

    @Override
    public void logout() {
        // Only signOut is started, and its Task result is not observed.
        mGoogleSignInClient.signOut();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results with other request codes belong to other providers.
        if (requestCode != mRequestCode) {
            return;
        }
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
        // If no sign-in result can be read from the intent, the listener is not told anything.
        if (result == null) {
            return;
        }
        if (result.isSuccess()) {
            GoogleSignInAccount account = result.getSignInAccount();
            SocialUserAccount sua = new SocialUserAccount(
                    SOCIAL_PLATFORM_GOOGLE,
                    account.getId(), account.getIdToken());
            if (mLoginListener != null) {
                mLoginListener.onSuccess(sua);
            }
        }
        else {
            if (mLoginListener != null) {
                // The failure message is "Login Failed:" followed by the status's toString text.
                mLoginListener.onError(ERROR_CODE_LOGIN_FAILED, ERROR_MESSAGE_LOGIN_FAILED + ":" + result.getStatus().toString());
            }
        }
    }
}
