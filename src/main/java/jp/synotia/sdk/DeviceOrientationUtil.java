package jp.synotia.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;

/**
 * Screen and URL checks used to lay out the Noah screens.
 */
public class DeviceOrientationUtil {

	/**
	 * A link leaves the widget for the game to open: any URL that is not an http(s) page, such as a
	 * store or app scheme.
	 */
	public static boolean isLinkUrl(String url) {
		if (url == null) {
			return false;
		}
		// A URL without a scheme, such as a relative path, has a null scheme and is not a link.
		// Case is ignored, so HTTPS: is still a page.
		String scheme = Uri.parse(url).getScheme();
		return scheme != null && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme);
	}

	/**
	 * Screen size class large or xlarge.
	 */
	public static boolean isLargeScreen(Context context) {
		// The mask keeps only the size bits of screenLayout, dropping the other flags packed with
		// them.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * A tablet has a smallest width of 600 dp or more.
	 */
	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}
}
