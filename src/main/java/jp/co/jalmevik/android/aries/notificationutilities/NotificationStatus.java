/*
 * Checks through NotificationManagerCompat whether the app's notifications are switched on, and
 * opens the app's system settings page so the user can change that. The popup ties both together:
 * its positive button calls the two-argument OpenAppSettings with the stored context and that
 * context's own package name. Each check logs its result under one tag before returning it.
 */
package jp.co.jalmevik.android.aries.notificationutilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

/**
 * プッシュ通知を受け取る設定になっているかを調べる
 */

public class NotificationStatus {

    private final String LOGTAG = "PKL_UnityPlugin";

    // コンストラクタ
    public NotificationStatus(Context context) {
        this.context = context;
    }

    /**
     * Set only by the constructor; every method that takes no Context argument works through it.
     */
    private  Context context;


    public boolean areNotificationsEnabled() {

                // parameterにContextを取らないメソッド
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            boolean isNotificationEnabled = notificationManagerCompat.areNotificationsEnabled();
            Log.i(LOGTAG, "Notifications enabled :: " + isNotificationEnabled);
            return isNotificationEnabled;
    }

    /**
     * Same check as areNotificationsEnabled, but run against the caller's Context instead of the
     * stored one.
     */
    public boolean areNotificationsEnabledFromContext(Context context) {
                // custom contextから取得
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            boolean isNotificationEnabled = notificationManagerCompat.areNotificationsEnabled();
            Log.i(LOGTAG, "From custom context notifications enabled :: " + isNotificationEnabled);
            return isNotificationEnabled;
        }



    // アプリ詳細設定画面を開く（Androidバージョンの判定なし）
    public void OpenAppSettings() {
        OpenAppSettings(context, context.getPackageName());
    }

    public void OpenAppSettings(Context packageContext, String PackageName) {
        // アプリ詳細設定画面を開く
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The details screen reads the package from a package: URI, e.g. com.example.app gives
        // package:com.example.app.
        intent.setData(Uri.parse("package:" + PackageName)); // パッケージ名を埋め込み
        // NEW_TASK lets this start from a Context that is not an Activity; NO_HISTORY and
        // EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and the recents list
        // once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        packageContext.startActivity(intent);
    }

    public void RequestNotificationPermissionPopup(String title, String message, String yesButton, String noButton) {
        final Context appContext = context;
        final String packageName = context.getPackageName();
        // The stored context must be able to host a dialog window, such as an Activity. The
        // negative button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yesButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OpenAppSettings(appContext, packageName);
                    }
                })
                .setNegativeButton(noButton, null)
                .show();
    }
}
