package jp.co.jalmevik.android.aries.localNotification.utils;

import android.content.Context;

public class LocalNotificationUtil
{
	/**
	 * The one action the manager's alarms carry and the receiver checks; the package name keeps it
	 * apart from other apps.
	 */
	public static String getActionName(Context context)
	{
		// Package game.app gives the action game.app.LOCAL_NOTIFICATION.
		return context.getPackageName() + ".LOCAL_NOTIFICATION";
	}
}
