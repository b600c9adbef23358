/*
 * Schedules local notifications from a JSON payload, keeps a map from notification id to its
 * details, and rewrites that map into private SharedPreferences after each change so it outlives
 * the process. setLocalNotification parses the "localNotifications" array, cancels any earlier
 * entry with the same id, then sets one RTC_WAKEUP alarm for each fire time still in the future.
 * Removal cancels each alarm, its PendingIntent and any notification already shown for that time.
 * The receiver reads the same stored string at boot and feeds it back through
 * setLocalNotification. One shared instance is built by the first getInstance call.
 */
package jp.co.jalmevik.android.aries.localNotification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.co.jalmevik.android.aries.localNotification.receiver.LocalNotificationReceiver;
import jp.co.jalmevik.android.aries.localNotification.utils.LocalNotificationUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationManager
{
    private Context mContext = null;
	private AlarmManager mAlarmManager = null;
	private NotificationManager mNotificationManager = null;
	/**
	 * Holds every notification set and not yet removed. It is both what gets saved to preferences
	 * and what removal looks up, so an id missing from it cannot be cancelled here.
	 */
	private HashMap<String, LocalNotificationInfo> mLocalNotificationMap = null;
	/**
	 * Filled anew by each removeAllLocalNotifications call before anything is removed.
	 */
	private ArrayList<String> removeLocalNotificationKeyList = null;

	private static LocalNotificationManager mLocalNotificationManager = null;

	/**
	 * Only the first call's context and boot flag are used; later calls get the same object
	 * whatever they pass. The method is synchronized so two first calls cannot build two
	 * instances.
	 */
	public static synchronized LocalNotificationManager getInstance(Context context, boolean is_booted_completed)
	{
		if (mLocalNotificationManager == null) {
			mLocalNotificationManager = new LocalNotificationManager(context, is_booted_completed);
		}
		return mLocalNotificationManager;
	}

	private LocalNotificationManager(Context context, boolean is_booted_completed)
	{
        mContext = context;
		mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // At boot the map starts empty and the stored string is wiped; the receiver's following
        // setLocalNotification call then rebuilds and re-saves the map.
        mLocalNotificationMap = createLocalNotificationMap(is_booted_completed);
	}

	public void setLocalNotification(String jsonString)
	{
		try {
			JSONObject rootObj = new JSONObject(jsonString);
			JSONArray jsonArray = getJSONArrayFromJSONObject(rootObj, "localNotifications");
			// Entries failing isValid are skipped without a log. A JSONException on one entry ends
			// the loop, and entries handled before it stay scheduled.
			for (int i = 0; i < jsonArray.length(); i++) {
				LocalNotificationInfo info = new LocalNotificationInfo(jsonArray.getJSONObject(i));
				if (info.isValid()) {
					// The earlier version of this id may have other fire times; without this
					// removal those old alarms would still fire.
					removeLocalNotificationAlarm(info.getId());
					setLocalNotificationAlarm(info);
				}
			}
		} catch (JSONException e) {
            Log.e(LocalNotificationManager.class.getSimpleName(), "setLocalNotification Exception : " + e.getMessage());
		}
	}

	public void removeLocalNotification(String id)
	{
		// An id that is not in the map is ignored.
		removeLocalNotificationAlarm(id);
	}

	public void removeAllLocalNotifications()
	{
		// Keys are copied first because removal takes them out of the map, and removing while
		// iterating its keySet would throw ConcurrentModificationException.
		this.removeLocalNotificationKeyList = new ArrayList<String>();
		for (String key : this.mLocalNotificationMap.keySet()) {
			this.createRemoveLocalNotificationList(key);
		}

		for (String key : this.removeLocalNotificationKeyList) {
			this.removeLocalNotification(key);
		}
	}

	private void createRemoveLocalNotificationList(String id)
	{
		if (this.mLocalNotificationMap.containsKey(id)) {
			this.removeLocalNotificationKeyList.add(id);
		}
	}

	private HashMap<String, LocalNotificationInfo> createLocalNotificationMap(boolean is_booted_completed)
	{
		HashMap<String, LocalNotificationInfo> map = new HashMap<String, LocalNotificationInfo>();
		try {
            SharedPreferences prefs = this.mContext.getSharedPreferences("LocalNotification", Context.MODE_PRIVATE);
            String jsonString = prefs.getString("Notifications", "");
            if (!TextUtils.isEmpty(jsonString)) {

                // Alarms do not survive a reboot, so the list is cleared instead of loaded;
                // entries come back only as setLocalNotification re-adds them.
                if (is_booted_completed) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("Notifications", "");
                    editor.commit();
                }
                else {
                    // Entries are loaded without the isValid check, and a parse error keeps those
                    // read so far.
                    JSONObject rootObj = new JSONObject(jsonString);
                    JSONArray jsonArray = getJSONArrayFromJSONObject(rootObj, "localNotifications");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        LocalNotificationInfo info = new LocalNotificationInfo(jsonArray.getJSONObject(i));
                        map.put(info.getId(), info);
                    }
                }
            }
		} catch (JSONException e) {
			Log.e(LocalNotificationManager.class.getSimpleName(), "createLocalNotificationMap Exception : " + e.getMessage());
		}
		return map;
	}

	/**
	 * Returns an empty array when the key is absent, null or not an array, so callers simply loop
	 * zero times.
	 */
	private JSONArray getJSONArrayFromJSONObject(JSONObject rootObj, String key)
	{
		try
		{
			if (!rootObj.isNull(key)) {
				return rootObj.getJSONArray(key);
			}
		} catch (JSONException e)
		{
			Log.e(LocalNotificationManager.class.getSimpleName(), "getJSONArrayFromJSONObject Exception : " + e.getMessage());
		}
		return new JSONArray();
	}

	private void removeLocalNotificationAlarm(String id)
	{
		if (this.mLocalNotificationMap.containsKey(id)) {
			LocalNotificationInfo info = this.mLocalNotificationMap.get(id);
			for (Long time : info.getFireDateList()) {
				// The cancel intent must match the one used when setting: same action, receiver
				// class, data (the notification's id) and request code (fire time in seconds);
				// extras are not part of the match.
				PendingIntent pendingIntent = this.getPendingIntent(info, time, true);

				this.mAlarmManager.cancel(pendingIntent);
				pendingIntent.cancel();

				// The receiver posts with this same tag and id, so a notification already shown for
				// this time is also withdrawn. Example: 1700000000000 ms gives id 1700000000; times far
				// enough ahead overflow int and wrap, but both sides wrap the same way.
				Long notificationId = TimeUnit.MILLISECONDS.toSeconds(time);
				this.mNotificationManager.cancel(id, notificationId.intValue());
			}
			this.mLocalNotificationMap.remove(id);
			// Preferences are rewritten after every single removal.
			this.saveNotificationToPreference();
		}
	}

	private void setLocalNotificationAlarm(LocalNotificationInfo info)
	{
		for (Long time : info.getFireDateList()) {
			// Past times get no alarm, yet the whole info, past times included, is still put in
			// the map and saved.
			if (System.currentTimeMillis() < time) {
				PendingIntent pendingIntent = this.getPendingIntent(info, time, false);
				// Setting an alarm whose PendingIntent matches an existing one replaces that alarm
				// instead of adding a second.
				this.mAlarmManager.set(AlarmManager.RTC_WAKEUP, time.longValue(), pendingIntent);
			}
		}
		this.mLocalNotificationMap.put(info.getId(), info);
		this.saveNotificationToPreference();
	}

	private PendingIntent getPendingIntent(LocalNotificationInfo info, Long time, boolean isRemove)
	{
		Intent intent = new Intent(this.mContext, LocalNotificationReceiver.class);
        intent.setAction(LocalNotificationUtil.getActionName(this.mContext));
		intent.setData(Uri.fromParts("localnotification", info.getId(), null));

		Bundle extras = new Bundle();
		extras.putString("Id", info.getId());
		extras.putString("Title", info.getTitle());
		extras.putString("Body", info.getBody());
		extras.putString("Sound", info.getSound());
		extras.putString("SmallIcon", info.getSmallIcon());
		extras.putString("LargeIcon", info.getLargeIcon());
		extras.putLong("FireDate", time);
		intent.putExtras(extras);

		// Each fire time becomes its own request code, so several times in one notification get
		// separate alarms; the id in the data keeps two notifications at the same second apart.
		// Two times of one notification in the same second share one PendingIntent.
		Long notificationId = TimeUnit.MILLISECONDS.toSeconds(time);
		PendingIntent pendingIntent;
		// FLAG_IMMUTABLE only exists from API 23, hence the version split. When setting,
		// FLAG_UPDATE_CURRENT keeps the token but refreshes its extras with the latest title, body
		// and icons; when removing, FLAG_CANCEL_CURRENT is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (isRemove) {
				pendingIntent = PendingIntent.getBroadcast(this.mContext, notificationId.intValue(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			} else {
				pendingIntent = PendingIntent.getBroadcast(this.mContext, notificationId.intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			}
		} else {
			if (isRemove) {
				pendingIntent = PendingIntent.getBroadcast(this.mContext, notificationId.intValue(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
			} else {
				pendingIntent = PendingIntent.getBroadcast(this.mContext, notificationId.intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
		}
		return pendingIntent;
	}

	/**
	 * Serialises the whole map each time, not just the changed entry. An empty map stores an empty
	 * string, which both readers treat as nothing stored; commit writes synchronously.
	 */
	private void saveNotificationToPreference()
	{
		try {
			SharedPreferences prefs = this.mContext.getSharedPreferences("LocalNotification", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			if (!this.mLocalNotificationMap.isEmpty()) {
				JSONArray array = new JSONArray();
				for (Map.Entry<String, LocalNotificationInfo> e : this.mLocalNotificationMap.entrySet()) {
					LocalNotificationInfo info = e.getValue();
                    JSONObject obj = this.createLocalNotificationInfoJSONObject(info);
                    if (obj != null) {
                        array.put(obj);
                    }
                }
                JSONObject rootObj = new JSONObject();
                rootObj.put("localNotifications", array);
                editor.putString("Notifications", rootObj.toString());
            }
            else {
                editor.putString("Notifications", "");
            }
            editor.commit();
        } catch (JSONException e) {
            Log.e(LocalNotificationManager.class.getSimpleName(), "saveNotificationToPreference Exception : " + e.getMessage());
        }
    }

    /**
     * Returns null when a put throws, and the caller then leaves that entry out of the saved list.
     * fireDateList is written only when the info has at least one time.
     */
    private JSONObject createLocalNotificationInfoJSONObject(LocalNotificationInfo info)
    {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", info.getId());
            obj.put("title", info.getTitle());
            obj.put("body", info.getBody());
            obj.put("sound", info.getSound());
            obj.put("action", info.getAction());
            obj.put("s_icon", info.getSmallIcon());
            obj.put("l_icon", info.getLargeIcon());
            obj.put("time", info.getTime());
            obj.put("repeat", info.getRepeat());
            obj.put("start", info.getStart());
            obj.put("end", info.getEnd());

            JSONArray array = new JSONArray();
            for (Long fireDate : info.getFireDateList()) {
                array.put(fireDate.longValue());
            }

            if (array.length() != 0) {
                obj.put("fireDateList", array);
            }
        } catch (JSONException e) {
            obj = null;
            Log.e(LocalNotificationManager.class.getSimpleName(), "createLocalNotificationInfoJSONObject Exception : " + e.getMessage());
        }
        return obj;
    }
}
