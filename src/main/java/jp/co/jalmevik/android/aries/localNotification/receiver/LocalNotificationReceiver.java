/*
 * Handles two broadcasts: at device boot it replays the saved notification JSON into the manager
 * so alarms are set again, and on the alarm action it builds and posts the notification described
 * by the intent's extras unless the app's process is in the foreground. The posted notification
 * uses the notification id as tag and the fire time in seconds as number, matching what the
 * manager cancels. Tapping it opens the app's launch activity when the package has one.
 */
package jp.co.jalmevik.android.aries.localNotification.receiver;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.jalmevik.android.aries.localNotification.LocalNotificationManager;
import jp.co.jalmevik.android.aries.localNotification.utils.LocalNotificationUtil;

public class LocalNotificationReceiver extends BroadcastReceiver
{
	/**
	 * Looks for a running process named exactly like the package with foreground importance. A
	 * null process list or any exception counts as not foreground, and processes under other names
	 * are not checked.
	 */
	public static boolean isAppOnForeground(Context context)
	{
        try {
            ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            String packageName = context.getPackageName();
            List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }
            for (RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(packageName) &&
                    appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            SharedPreferences prefs = context.getSharedPreferences("LocalNotification", Context.MODE_PRIVATE);
            // Read before getInstance, because building the first manager instance at boot clears
            // this stored string.
            String jsonString = prefs.getString("Notifications", "");
            if (!TextUtils.isEmpty(jsonString)) {
                LocalNotificationManager.getInstance(context, true).setLocalNotification(jsonString);
            }
        }
        else if (LocalNotificationUtil.getActionName(context).equals(intent.getAction()) &&
                 !isAppOnForeground(context))
        {
            Bundle extras = intent.getExtras();
            String id         = extras.getString("Id");
            String title      = extras.getString("Title");
            String body       = extras.getString("Body");
            String sound      = extras.getString("Sound");
            String smallIcon  = extras.getString("SmallIcon");
            String largeIcon  = extras.getString("LargeIcon");
            long fireDate     = extras.getLong("FireDate");
            // Same tag (the notification's id) and seconds-based id the manager uses when
            // cancelling, so cancelling removes this notification and no other.
            long notificationId = TimeUnit.MILLISECONDS.toSeconds(fireDate);

            PackageManager manager = context.getPackageManager();
            Intent pushIntent = manager.getLaunchIntentForPackage(context.getPackageName());
            // FLAG_IMMUTABLE is added only from API 23, where that flag exists.
            int flagCancelCurrent = PendingIntent.FLAG_CANCEL_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flagCancelCurrent = flagCancelCurrent | PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (pushIntent != null) {
                    // With no launch intent for the package, the received broadcast intent itself
                    // is wrapped as the activity to start.
                    pendingIntent = PendingIntent.getActivity(context, (int)notificationId, pushIntent, flagCancelCurrent);
                } else {
                    pendingIntent = PendingIntent.getActivity(context, (int)notificationId, intent, flagCancelCurrent);
                }
            } else {
                if (pushIntent != null) {
                    pendingIntent = PendingIntent.getActivity(context, (int)notificationId, pushIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                } else {
                    pendingIntent = PendingIntent.getActivity(context, (int)notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                }
            }

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder notificationBuilder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Every notification shares this one channel id. Creating it again updates its
                // name and description, so the channel shows the latest title and body. From API
                // 26 the channel's settings, not the builder's sound and defaults, decide sound
                // and vibration.
                NotificationChannel channel = new NotificationChannel("poke_channel_01", title, NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(body);
                notificationManager.createNotificationChannel(channel);
                notificationBuilder = new Notification.Builder(context, "poke_channel_01");
            }
            else {
                notificationBuilder = new Notification.Builder(context);
            }
            notificationBuilder.setContentIntent(pendingIntent);

            Resources res = context.getResources();
            // Empty or missing icon names are skipped; getIdentifier returns 0 when no drawable
            // has that name.
            if (smallIcon != null && smallIcon.length() > 0) {
                notificationBuilder.setSmallIcon(res.getIdentifier(smallIcon, "drawable", context.getPackageName()));
            }
            if (largeIcon != null && largeIcon.length() > 0) {
                Bitmap largeBmp = BitmapFactory.decodeResource(res, res.getIdentifier(largeIcon, "drawable", context.getPackageName()));
                notificationBuilder.setLargeIcon(largeBmp);
            }

            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(body);
            notificationBuilder.setWhen(fireDate);

            // Only the exact value "default" uses all system defaults. Any other value is parsed
            // as a sound URI and paired with default lights and vibration.
            if ("default".equals(sound)) {
                notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
            }
            else {
                notificationBuilder.setSound(Uri.parse(sound));
                notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
            }

            // The notification is dismissed when the user taps it.
            notificationBuilder.setAutoCancel(true);

            notificationManager.notify(id, (int)notificationId, notificationBuilder.build());
        }
    }
}
