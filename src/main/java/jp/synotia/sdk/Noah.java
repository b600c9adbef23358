package jp.synotia.sdk;

import android.os.Handler;
import android.os.Message;

import jp.synotia.sdk.framework.util.Logger;

/**
 * The game's way into the SDK: the game user id that the server requests carry, and the
 * widget's result (what=15) handed back to the game.
 */
public class Noah {

	/**
	 * Static and shared by all SDK calls; it is null until the game sets it.
	 */
	private static String gameUserId = null;

	private static OnWidgetResultListener widgetResultListener = null;

	/**
	 * Receives the widget's result: 900 closed (with the link when one was tapped), 901 error.
	 */
	public interface OnWidgetResultListener {
		public void onWidgetResult(int result, String link);
	}

	public static void setGameUserId(String userId) {
		gameUserId = userId;
	}

	public static String getGameUserId() {
		return gameUserId;
	}

	public static void setOnWidgetResultListener(OnWidgetResultListener listener) {
		widgetResultListener = listener;
	}

	/**
	 * Called by the widget when the user closes it, before its result is delivered.
	 */
	public static void onWidgetClose() {
		Logger.d("Noah widget closed");
	}

	/**
	 * Delivers the widget's what=15 message, with "result" and "link", to the game's listener on
	 * the thread that created the handler.
	 */
	public static class ResultHandler extends Handler {

		/**
		 * A Handler made this way is tied to the calling thread's looper, so create it on the
		 * thread that should receive results.
		 */
		public ResultHandler() {
			super();
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages other than what=15 are ignored.
			if (msg.what != 15) {
				return;
			}
			// The listener is read once; with no listener set, the result is dropped.
			OnWidgetResultListener listener = widgetResultListener;
			if (listener != null) {
				listener.onWidgetResult(msg.getData().getInt("result"), msg.getData().getString("link"));
			}
		}
	}
}
