/*
 * Runs LocalNotificationManager and NotificationStatus under Robolectric and checks the alarms,
 * the saved preferences and the posted notifications they leave. Before each test, setUp clears
 * the manager's singleton and rounds the clock down to whole seconds. It also lists the app as a
 * cached, background process so that fired alarms post. twoNotifications is the shared input; it
 * expands to five future alarm times that several tests expect. Tests fire alarms through
 * ShadowAlarmManager, then idle the main looper so the resulting broadcast and posting run before
 * asserting.
 */
package jp.co.jalmevik.android.aries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.jalmevik.android.aries.localNotification.LocalNotificationManager;
import jp.co.jalmevik.android.aries.notificationutilities.NotificationStatus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AriesTest {
    private static final long HOUR = 3600000L;
    private Application app;
    private AlarmManager alarms;
    private NotificationManager notifications;
    private long now;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Whole seconds keep the expected times exact; the posted notification's int id is the
        // fire time divided by 1000.
        now = System.currentTimeMillis() / 1000 * 1000;
        setForeground(false);
    }

    /** The manager is a per-process singleton: a new process starts without it. */
    private static void freshProcess() throws Exception {
        // Resetting the private static field by name through reflection empties the singleton, as
        // a new process would.
        Field field = LocalNotificationManager.class.getDeclaredField("mLocalNotificationManager");
        field.setAccessible(true);
        field.set(null, null);
    }

    private void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = app.getPackageName();
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // The process list is replaced by this one package, so its importance alone decides
        // foreground or background.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    private List<Long> alarmTimes() {
        List<Long> times = new ArrayList<Long>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Every alarm must be RTC_WAKEUP. Times are sorted because the order in which the
            // manager arms them is not checked.
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            times.add(alarm.getTriggerAtMs());
        }
        Collections.sort(times);
        return times;
    }

    private String saved() {
        // Reads the manager's preferences directly; null means nothing has been saved.
        return app.getSharedPreferences("LocalNotification", Context.MODE_PRIVATE).getString("Notifications", null);
    }

    private String twoNotifications() throws Exception {
        // stamina has one past time and two future ones.
        JSONObject stamina = new JSONObject().put("id", "stamina").put("title", "Stamina").put("body", "Full")
                .put("sound", "default").put("s_icon", "alice_push_small").put("l_icon", "alice_push_large")
                .put("fireDateList", new JSONArray().put(now - HOUR).put(now + HOUR).put(now + 2 * HOUR));
        // Every 24 hours from 3 hours on, for two days: three times.
        JSONObject event = new JSONObject().put("id", "event").put("title", "Event").put("body", "Starts")
                .put("time", now + 3 * HOUR).put("repeat", 24 * HOUR).put("end", now + 51 * HOUR);
        return new JSONObject().put("localNotifications", new JSONArray().put(stamina).put(event)).toString();
    }

    private LocalNotificationManager manager() {
        return LocalNotificationManager.getInstance(app, false);
    }

    @Test
    public void scheduleSetsFutureAlarmsAndSavesTheList() throws Exception {
        manager().setLocalNotification(twoNotifications());
        // stamina's past time is not armed. event gives 3h, then 27h (within end), then 51h (equal
        // to end, still kept); 75h is past end. That makes five times in order.
        assertEquals(List.of(now + HOUR, now + 2 * HOUR, now + 3 * HOUR, now + 27 * HOUR, now + 51 * HOUR), alarmTimes());
        JSONArray list = new JSONObject(saved()).getJSONArray("localNotifications");
        assertEquals(2, list.length());
        String text = list.toString();
        // The saved list keeps the past time and the end value even though only future times are
        // armed.
        assertTrue(text, text.contains(String.valueOf(now - HOUR)));
        assertTrue(text, text.contains(String.valueOf(now + 51 * HOUR)));

        // Sending an id again replaces its alarms.
        manager().setLocalNotification("{\"localNotifications\":[{\"id\":\"stamina\",\"fireDateList\":[" + (now + 5 * HOUR) + "]}]}");
        // Resending stamina drops its 1h and 2h alarms and arms 5h, while event's three alarms are
        // untouched.
        assertEquals(List.of(now + 3 * HOUR, now + 5 * HOUR, now + 27 * HOUR, now + 51 * HOUR), alarmTimes());

        // Broken JSON and an entry without an id change nothing.
        String before = saved();
        manager().setLocalNotification("{broken");
        manager().setLocalNotification("{\"localNotifications\":[{\"title\":\"no id\",\"fireDateList\":[" + (now + HOUR) + "]}]}");
        // With no fireDateList and no time, the entry has no fire times and fails isValid, like
        // the entry without an id.
        manager().setLocalNotification("{\"localNotifications\":[{\"id\":\"no times\"}]}");
        assertEquals(before, saved());
        // Four alarms: the list from the resend above is still in place.
        assertEquals(4, alarmTimes().size());
    }

    @Test
    public void cancelRemovesAlarmsShownNotificationsAndTheSavedList() throws Exception {
        manager().setLocalNotification(twoNotifications());
        // The earliest alarm is stamina's at now + 1h.
        ShadowAlarmManager.ScheduledAlarm first = shadowOf(alarms).peekNextScheduledAlarm();
        shadowOf(alarms).fireAlarm(first);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).size());

        manager().removeLocalNotification("stamina");
        // Removing stamina cancels its remaining 2h alarm and withdraws the notification it
        // showed.
        assertEquals(List.of(now + 3 * HOUR, now + 27 * HOUR, now + 51 * HOUR), alarmTimes());
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(saved().contains("stamina"));

        manager().removeAllLocalNotifications();
        assertTrue(alarmTimes().isEmpty());
        // After removing everything the saved value is an empty string, not a missing key.
        assertEquals("", saved());
    }

    @Test
    public void twoIdsAtTheSameSecondKeepTheirOwnAlarmsAndNotifications() throws Exception {
        String a = "{\"id\":\"a\",\"title\":\"A\",\"sound\":\"default\",\"s_icon\":\"alice_push_small\",\"fireDateList\":[" + (now + HOUR) + "]}";
        // b is a with only the quoted id and title swapped, so both share one fire time and differ
        // only by id.
        String b = a.replace("\"a\"", "\"b\"").replace("\"A\"", "\"B\"");
        manager().setLocalNotification("{\"localNotifications\":[" + a + "," + b + "]}");
        assertEquals(List.of(now + HOUR, now + HOUR), alarmTimes());
        manager().removeLocalNotification("a");
        // Cancelling a leaves b's alarm at the same time, so alarms are told apart by id and not
        // only by time.
        assertEquals(List.of(now + HOUR), alarmTimes());
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("B", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // Both shown: removing one withdraws only its own.
        manager().setLocalNotification("{\"localNotifications\":[" + a + "]}");
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(notifications).size());
        // Only b's notification is withdrawn, so notifications with the same fire time stay
        // separate per id.
        manager().removeLocalNotification("b");
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("A", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void bootReArmsTheSavedAlarmsInAFreshProcess() throws Exception {
        manager().setLocalNotification(twoNotifications());
        String before = saved();
        List<Long> armed = alarmTimes();
        // A reboot: the alarms and the process are gone, the preferences stay.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Cancelling through AlarmManager with each alarm's PendingIntent empties the schedule
            // as a reboot would, while the preferences stay.
            alarms.cancel(alarm.operation);
        }
        freshProcess();
        assertTrue(alarmTimes().isEmpty());

        // The boot broadcast has to rebuild the manager from the saved list alone and re-arm the
        // same times.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(armed, alarmTimes());
        assertEquals(new JSONObject(before).getJSONArray("localNotifications").length(),
                new JSONObject(saved()).getJSONArray("localNotifications").length());
    }

    @Test
    public void firedAlarmPostsTheNotificationUnlessTheAppIsInFront() throws Exception {
        manager().setLocalNotification(twoNotifications());
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        // The tag is the entry's id and the int id is its fire time in seconds, here (now + HOUR)
        // / 1000.
        Notification posted = shadowOf(notifications).getNotification("stamina", (int) ((now + HOUR) / 1000));
        assertNotNull(posted);
        assertEquals("Stamina", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Full", posted.extras.getString(Notification.EXTRA_TEXT));
        // s_icon is looked up as a drawable by name, and l_icon gives a large icon.
        assertEquals(app.getResources().getIdentifier("alice_push_small", "drawable", app.getPackageName()),
                posted.getSmallIcon().getResId());
        assertNotNull(posted.getLargeIcon());
        // Sound "default" gives DEFAULT_ALL, and when is the fire time in milliseconds.
        assertEquals(Notification.DEFAULT_ALL, posted.defaults);
        assertEquals(now + HOUR, posted.when);
        assertNotNull(posted.contentIntent);
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // With the app in front, firing the next alarm (stamina at 2h) posts nothing new, so the
        // count stays at 1.
        setForeground(true);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void aSoundUriIsPlayedWithDefaultLightsAndVibration() throws Exception {
        manager().setLocalNotification("{\"localNotifications\":[{\"id\":\"s\",\"title\":\"T\",\"sound\":\"content://sounds/bell\",\"s_icon\":\"alice_push_small\",\"fireDateList\":[" + (now + HOUR) + "]}]}");
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        // A sound other than "default" is parsed as a URI, and defaults keep only lights and
        // vibration. With no l_icon there is no large icon.
        assertEquals(Uri.parse("content://sounds/bell"), posted.sound);
        assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE, posted.defaults);
        assertNull(posted.getLargeIcon());
    }

    @Test
    public void notificationStatusReadsTheSettingAndOpensTheAppSettings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationStatus status = new NotificationStatus(activity);
        // Both checks read the NotificationManager's enabled setting, once through the activity
        // and once from a given context.
        shadowOf(notifications).setNotificationsEnabled(true);
        assertTrue(status.areNotificationsEnabled());
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(status.areNotificationsEnabledFromContext(app));

        status.OpenAppSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The settings screen is opened for this package as a new task.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        status.RequestNotificationPermissionPopup("Notifications", "Turn them on?", "Settings", "Later");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button only closes the dialog; no activity is started.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        status.RequestNotificationPermissionPopup("Notifications", "Turn them on?", "Settings", "Later");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the same app settings screen as OpenAppSettings.
        assertEquals(settings.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
