/*
 * Static entry points that Unity calls. init binds SocialKit to Unity's current activity and
 * registers each config pair and platform id. login starts LoginActivity with the platform id as
 * an intent extra, and logout goes straight to SocialKit.
 */
package net.talveren.gamelib.socialkit.unity;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import net.talveren.gamelib.socialkit.SocialKit;

public class SocialKitWrapper {
	private static final String TAG = SocialKitWrapper.class.getSimpleName();
	private static final boolean LOG_ENABLE = false;

	public static void init(HashMap<String, String> config, int[] platforms) {
		SocialKit.initialize(UnityPlayer.currentActivity);

		for (Map.Entry<String, String> entry : config.entrySet()) {
			SocialKit.setConfig(entry.getKey(), entry.getValue());
		}

		for (int i = 0; i < platforms.length; ++i) {
			SocialKit.addPlatform(platforms[i]);
		}
	}

	public static void login(int platform) {
		Activity activity = UnityPlayer.currentActivity;

		Intent intent = new Intent(activity, LoginActivity.class);
		intent.putExtra("platform", platform);
		// The login result comes back later as a Unity message, not as a return value.
		activity.startActivity(intent);
	}

	public static void logout(int platform) {
		SocialKit.logout(platform);
	}
}
