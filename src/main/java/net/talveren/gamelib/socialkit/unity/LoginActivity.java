/*
 * Runs a social-platform login that Unity starts. The activity reads the platform id from its
 * intent and calls SocialKit.login with itself as host, and it forwards activity results back to
 * SocialKit. On success or error it finishes the instance on screen and sends Unity a JSON message
 * with the account or the error.
 */
package net.talveren.gamelib.socialkit.unity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.talveren.gamelib.socialkit.SocialKit;
import net.talveren.gamelib.socialkit.SocialListener;
import net.talveren.gamelib.socialkit.SocialUserAccount;

public class LoginActivity extends Activity {
	private static final String TAG = LoginActivity.class.getSimpleName();
	private static final boolean LOG_ENABLE = false;
	private static final String LOGIN_SUCCESS_MESSAGE = "LoginSuccess";
	private static final String LOGIN_FAILED_MESSAGE = "LoginFailed";
	// The instance on screen: a login outlives a recreated activity, and its listener closes this one
	private static LoginActivity sCurrent = null;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		sCurrent = this;

		// The login is already in progress when the activity is recreated
		if (savedInstance != null) {
			return;
		}

		Intent intent = getIntent();
		int platform = intent.getIntExtra("platform", 0);
		// A missing extra reads as 0, so the activity closes without trying a login.
		if (platform == 0) {
			close();
			return;
		}

		SocialKit.login(this, platform, new SocialListener<SocialUserAccount>() {
			@Override
			public void onSuccess(SocialUserAccount account) {
				// The listener holds the first instance, so close finishes sCurrent, which may be
				// a recreated one.
				close();
				UnityMessage.send(LOGIN_SUCCESS_MESSAGE, UnityMessage.serializeUserAccount(account));
			}
			@Override
			public void onError(int code, String message) {
				close();
				UnityMessage.send(LOGIN_FAILED_MESSAGE, UnityMessage.serializeError(code, message));
			}
		});
	}

	private void close() {
		if (sCurrent != null) {
			sCurrent.finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clear the field only if it still points here, so a destroyed old instance cannot wipe a
		// newer one's reference.
		if (sCurrent == this) {
			sCurrent = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SocialKit.onActivityResult(requestCode, resultCode, data);
	}
}
