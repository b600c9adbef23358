/*
 * Wraps Android package-manager and intent calls: it checks whether any activity can handle a view
 * intent for a URI string, starts such an intent from an Activity or Fragment, and checks whether
 * a permission name appears in the app's own manifest request list. Each public method rejects
 * null arguments with NullPointerException before reaching the platform, and both browser
 * overloads route through one private starter.
 */
package jp.synotia.sdk.framework.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

/**
 * アプリケーション層の処理をサポートするクラス.
 */
public class AppUtil {

  /**
   * 指定したURIがインテントとして受け付けられるかを判定する.<br>
   *
   * @param context アプリケーションコンテキスト(nullはNG!!!)
   * @param uri URI(nullはNG!!!)
   * @return 指定したURIがインテントとして受け付けられるか
   */
  public static boolean canOpenIntentUri(Context context, String uri) {
    // Only the URI is checked here; a null context is caught in canOpenIntent, after the string
    // has already been parsed.
    if (uri == null) {
      throw new NullPointerException("uri is null");
    }

    Uri parsedUri = Uri.parse(uri);
    Intent intent = new Intent(Intent.ACTION_VIEW, parsedUri);
    return canOpenIntent(context, intent);
  }

  /**
   * インテントをオープンできるか判定する.<br>
   *
   * @param context アプリケーションコンテキスト(nullはNG!!!)
   * @param intent インテント(nullはNG!!!)
   * @return インテントをオープンできるか
   */
  public static boolean canOpenIntent(Context context, Intent intent) {
    if (context == null || intent == null) {
      throw new NullPointerException("context or intent is null");
    }

    // With flags 0 the query lists the activities matching the intent; a single match is enough
    // for true, and an empty list gives false.
    List<ResolveInfo> ri =
        context.getPackageManager().queryIntentActivities(
            intent, 0);
    return ri.size() > 0;
  }

  /**
   * 外部ブラウザでWebページを開く.<br>
   * Fragmentの場合はこちらのメソッドを使用します.
   * 
   * @param fragment Fragment
   * @param uri URIの文字列
   * @throws NullPointerException uriがnullの場合もしくはfragmentがnullの場合
   */
  public static void openExternalBrowser(Fragment fragment, String uri)
      throws NullPointerException {
    if (fragment == null) {
      throw new NullPointerException("fragment is null");
    }
    // Passing null for the activity tells openInBrowser to start the intent from the fragment.
    openInBrowser(null, fragment, uri);
  }

  /**
   * 外部ブラウザでWebページを開く.<br>
   * Activityの場合はこちらのメソッドを使用します.
   * 
   * @param activity Activity
   * @param uri URIの文字列
   * @throws NullPointerException uriがnullの場合もしくはactivityがnullの場合
   */
  public static void openExternalBrowser(Activity activity, String uri)
      throws NullPointerException {
    if (activity == null) {
      throw new NullPointerException("activity is null");
    }
    openInBrowser(activity, null, uri);
  }

  private static void openInBrowser(Activity activity, Fragment fragment,
      String uriStr) throws NullPointerException {
    if (uriStr == null) {
      throw new NullPointerException("uri string is null");
    }
    Uri uri = Uri.parse(uriStr);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    // Exactly one of activity and fragment is non-null, as both public overloads guarantee, so the
    // activity branch never sees a null activity.
    if (fragment == null) {
      activity.startActivity(intent);
    } else {
      fragment.startActivity(intent);
    }
  }
  
  /**
   * アプリのマニフェストに権限が存在しているかどうかチェックする.<br>
   *
   * @param context アプリケーションコンテキスト(nullはNG!!!)
   * @param permission マニフェストに記述する権限(nullはNG!!!)
   * @return マニフェストに権限が存在しているかどうか
   */
  public static boolean hasPermission(Context context, String permission) {
    if (context == null || permission == null) {
      throw new NullPointerException("context or permission is null");
    }

    PackageManager packageMgr = context.getPackageManager();
    PackageInfo packageInfo;
    try {
      // GET_PERMISSIONS is what makes requestedPermissions filled in; the result reflects what the
      // manifest lists, not what the user has granted.
      packageInfo =
          packageMgr.getPackageInfo(context.getPackageName(),
              PackageManager.GET_PERMISSIONS);
    } catch (NameNotFoundException e) {
      // Failing to find its own package is logged and treated as the permission being absent.
      Logger.e(e.getMessage(), e);
      return false;
    }

    // The array is null when the manifest requests no permissions at all.
    if (packageInfo.requestedPermissions == null) {
      return false;
    }

    for (String requestedPermission : packageInfo.requestedPermissions) {
      if (permission.equals(requestedPermission)) {
        return true;
      }
    }

    return false;
  }
}
