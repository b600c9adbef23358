/*
 * Builds the JSON payloads for login outcomes and sends them to the Unity object
 * GameLibSocialKitReceiver. The method name picks the handler on that object.
 */
package net.talveren.gamelib.socialkit.unity;

import com.unity3d.player.UnityPlayer;

import net.talveren.gamelib.socialkit.SocialUserAccount;

import org.json.JSONException;
import org.json.JSONObject;

class UnityMessage {
	private static final String UNITY_RECEIVER = "GameLibSocialKitReceiver";
	private static final String KEY_PLATFORM = "platform";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_CODE = "code";
	private static final String KEY_MESSAGE = "message";

	public static String serializeUserAccount(SocialUserAccount account) {
		JSONObject object = new JSONObject();

		// A JSONException is ignored, so the returned string can lack the later keys but is still
		// a JSON object.
		try {
			object.put(KEY_PLATFORM, account.getPlatform());
			object.put(KEY_USER_ID, account.getUserID());
			object.put(KEY_ACCESS_TOKEN, account.getAccessToken());

		} catch (JSONException e) {
			// nothing to do here
		}

		return object.toString();
	}

	public static String serializeError(int code, String message) {
		JSONObject object = new JSONObject();

		try {
			object.put(KEY_CODE, code);
			object.put(KEY_MESSAGE, message);

		} catch (JSONException e) {
			// nothing to do here
		}

		return object.toString();
	}

	public static void send(String method, String message) {
		// UnitySendMessage calls the named method on that Unity GameObject, passing the string as
		// its only argument.
		UnityPlayer.UnitySendMessage(UNITY_RECEIVER, method, message);
	}
}
