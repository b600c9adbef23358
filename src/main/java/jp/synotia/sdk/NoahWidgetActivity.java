/*
 * Shows an overlay that loads a remote page in a WebView over a downloaded background image and
 * close button, and reports how it ended as a message with what 15, an int "result" and a "link"
 * string posted to Noah.ResultHandler. onCreate reads the intent extras and pins the screen
 * orientation. The first window focus change starts a pool thread that fetches both images and
 * then posts to errHandler, which shows an error dialog that reports 901, or to closeHandler,
 * which builds the view in setupLayout on the main thread. positionLayout rotates and sizes the
 * layout for the requested orientation code, fed by getDeviceRotation and computeSize. The close
 * button, link taps and leaving the screen share resultMessage, closing and resultHandler, so that
 * onPause and closeWidget's animation end send the recorded result only once.
 */
package jp.synotia.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.synotia.sdk.framework.network.HttpResponse;
import jp.synotia.sdk.framework.util.ImageUtil;
import jp.synotia.sdk.framework.util.Logger;
import jp.synotia.sdk.framework.util.ThreadManager;

public class NoahWidgetActivity extends Activity {
	
	/**
	 * Bundle key under which the pool thread stores the error text that errHandler logs.
	 */
	private static String errMessageKey = "err_message";
	private WebView webView = null;
	private NoahWidgetActivity activity = this;
	private String uid = null;
	private String widgetUrl = null;
	private Bitmap backgroundImage = null;
	private Bitmap closeImage = null;
	private String backImageUrl = null;
	private String closeImageUrl = null;
	/**
	 * Set when the error dialog appears, so that onPause does not also report 900 on top of the
	 * dialog's 901.
	 */
	private boolean errorShown = false;
	/**
	 * Holds a widget orientation code, not an ActivityInfo value: positionLayout treats 0 to 3 as
	 * fixed orientations, 6 as following the device, and anything else, including this default of
	 * -1, as following the current configuration.
	 */
	private int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	/**
	 * Set when the opening animation ends, so showWebView makes the WebView visible only after
	 * that.
	 */
	private boolean animationEnded = false;
	private boolean noTitle = false;
	/**
	 * Makes the image download start once, on the first focus change, whether focus was gained or
	 * lost.
	 */
	private boolean loadStarted = false;
	/**
	 * Once true, closeWidget does not run again, sendResult keeps the recorded result, and the
	 * WebView blocks all navigation.
	 */
	private boolean closing = false;
	private int windowFlags = 0;
	/**
	 * The result delivered by whichever of onPause and closeWidget's animation end runs first.
	 */
	private Message resultMessage = null;
	/**
	 * Non-null once a result has been sent, so it also serves as the sent flag.
	 */
	private Noah.ResultHandler resultHandler = null;
	private RelativeLayout viewLayout = null;
	/**
	 * Background image size in pixels, set by computeSize during positionLayout and then read for
	 * the image and WebView margins.
	 */
	private float imageWidth = 0f;
	private float imageHeight = 0f;
	private String backgroundColor = "#CC000000";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		uid = intent.getStringExtra("uid");
		orientation = intent.getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		backgroundColor = intent.getStringExtra("background_color");
		widgetUrl = intent.getStringExtra("widget_url");
		noTitle = intent.getBooleanExtra("is_no_title", false);
		windowFlags = intent.getIntExtra("window_flags", 0);
		setTitle(intent.getStringExtra("title_text"));
		
		// requestWindowFeature has to be called before setContentView, which is why the window is
		// set up before the layout is inflated.
		if (noTitle) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		// FLAG_FULLSCREEN is the only bit of the passed window flags that is applied.
		if ((windowFlags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		// Layouts and ids are looked up by name in the host package's resources, so the host app
		// has to provide resources with these names.
		setContentView(getResources().getIdentifier("jp_synotia_sdk_widget", "layout", getPackageName()));
		backImageUrl = intent.getStringExtra("back_image_url");
		closeImageUrl = intent.getStringExtra("close_image_url");
		
		// Fixes the activity to the orientation it opened in, which positionLayout and
		// getDeviceRotation rely on to work out the rotation.
		lockOrientation();
	}
	
	/**
	 * Runs only from closeHandler, after both bitmaps have been decoded, because the close button
	 * and background image need them.
	 */
	private void setupLayout() {
		
		RelativeLayout layout = (RelativeLayout) findViewById(getResources().getIdentifier("jp_synotia_sdk_widget_layout", "id", getPackageName()));
		
		try {
			int colorValue = Color.parseColor(backgroundColor);
			// Only the RGB part of the passed color is used; alpha is always 204 (0xCC, 80%
			// opaque). For example, "#FF336699" becomes 0xCC336699.
			layout.setBackgroundColor(Color.argb(204, Color.red(colorValue), Color.green(colorValue), Color.blue(colorValue)));
		} catch (IllegalArgumentException e) {
			// use default color
			layout.setBackgroundColor(Color.argb(204, 0, 0, 0)); // default: #CC000000
		}
		
		// Must run before the WebView margins below, because it calls computeSize, which sets
		// imageWidth and imageHeight.
		positionLayout(orientation, layout);
		
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		
		viewLayout = (RelativeLayout) findViewById(getResources().getIdentifier("jp_synotia_sdk_widget_view_layout", "id", getPackageName()));
		// Grows the panel from half size to full size around its center over 200 ms.
		ScaleAnimation a = new ScaleAnimation(0.5f, 1f, 0.5f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		a.setAnimationListener(new ScaleAnimation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				viewLayout.setVisibility(View.VISIBLE);
			}
			
			public void onAnimationRepeat(Animation animation) {}
			
			public void onAnimationEnd(Animation animation) {
			   // webView is assigned further down in this method, but this callback fires on a
			   // later frame, after the method has returned.
			   animationEnded = true;
			   showWebView();
			}
		});
		a.setStartOffset(0);
		a.setDuration(200);
		a.setInterpolator(new DecelerateInterpolator());
		viewLayout.startAnimation(a);
		
		ImageButton closeButton = (ImageButton) findViewById(getResources().getIdentifier("jp_synotia_sdk_close_button", "id", getPackageName()));
		// The close icon is 26 dp square; at density 3.0 it is resized to 78 × 78 pixels.
		closeButton.setImageBitmap(ImageUtil.createResizedBitmap(closeImage, (int) (26.0f * metrics.density), (int) (26.0f * metrics.density)));
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The result is recorded first, so that closeWidget's animation end has a message
				// to send.
				sendResult(900);
				closeWidget();
			}
		});
		
		webView = new WebView(this);
		// Intercepts link URLs so they close the widget instead of loading in the WebView.
		webView.setWebViewClient(new UrlInterceptClient());
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(widgetUrl);
		
		final RelativeLayout webViewLayout = (RelativeLayout) findViewById(getResources().getIdentifier("jp_synotia_sdk_widget_webview_layout", "id", getPackageName()));
		final ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) webViewLayout.getLayoutParams();
		// Insets the page by 5% of the image on each side. For a 972 × 1295 image, that is 48 px
		// left and right and 64 px (from 64.75) top and bottom.
		marginParams.setMargins((int) (imageWidth * 0.05), (int) (imageHeight * 0.05), (int) (imageWidth * 0.05), (int) (imageHeight * 0.05));
		webViewLayout.setLayoutParams(marginParams);
		
		webViewLayout.addView(webView,  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (loadStarted) return;
		
		loadStarted = true;
		// Values are copied into finals for the pool thread, which reports back only by posting to
		// the two Handlers.
		final Handler errorHandler = errHandler;
		final String backUrl = backImageUrl;
		final String closeUrl = closeImageUrl;
		final Handler closeCallback = closeHandler;
		final NoahWidgetActivity owner = this;
		ThreadManager.getThreadPool().submit(new Runnable() {
			
			public void run() {
				Bundle b;
				Message m;
				HttpResponse res = null;
				NoahRequestHelper rh = NoahRequestHelper.getInstance(owner);
				try {
					res = NoahRequestHelper.requestGet(rh.getClient(), backUrl);
					
					// Any status other than 200, including redirects, goes to errHandler, which
					// shows the error dialog.
					if (res.getStatusCode() != 200) {
						b = new Bundle();
						m = new Message();
						b.putString(errMessageKey, "HTTP REQUEST FAILED: " + res.getStatusCode());
						m.setData(b);
						errorHandler.sendMessage(m);
						return;
					}
					
					InputStream in = new BufferedInputStream(res.getContentStream());
					// decodeStream returns null for data it cannot decode, which is reported like
					// an HTTP failure.
					backgroundImage = BitmapFactory.decodeStream(in);
					if (backgroundImage == null) {
						b = new Bundle();
						m = new Message();
						b.putString(errMessageKey, "could not get background image from Noah server.");
						m.setData(b);
						errorHandler.sendMessage(m);
						return;
					}
					
					// The first response is closed here because res is about to be replaced, and
					// the finally block closes only the last response.
					res.close();
					res = NoahRequestHelper.requestGet(rh.getClient(), closeUrl);
					
					if (res.getStatusCode() != 200) {
						b = new Bundle();
						m = new Message();
						b.putString(errMessageKey, "HTTP REQUEST FAILED: " + res.getStatusCode());
						m.setData(b);
						errorHandler.sendMessage(m);
						return;
					}
					
					in = new BufferedInputStream(res.getContentStream());
					closeImage = BitmapFactory.decodeStream(in);
					if (closeImage == null) {
						b = new Bundle();
						m = new Message();
						b.putString(errMessageKey, "could not get close image from Noah server.");
						m.setData(b);
						errorHandler.sendMessage(m);
						return;
					}
					
					// An empty message is enough, because closeHandler only triggers setupLayout,
					// which reads the bitmap fields set above.
					Message message = new Message();
					closeCallback.sendMessage(message);
					
				} catch (IOException e) {
					b = new Bundle();
					m = new Message();
					b.putString(errMessageKey, e.getMessage());
					m.setData(b);
					errorHandler.sendMessage(m);
				} finally {
					if (res != null) {
						res.close();
					}
				}
			}
		});
	}
	
	/**
	 * Records the result (900 here means closed by the user) without sending it. It is delivered
	 * later by closeWidget's animation end or by onPause. A close already under way keeps the
	 * result it recorded, so a tapped link is not lost.
	 */
	private void sendResult(int errorCode) {
		if (!closing) {
			resultMessage = new Message();
			resultMessage.what = 15;
			Bundle b = new Bundle();
			b.putInt("result", errorCode);
			b.putString("link", "");
			resultMessage.setData(b);
		}
		
		// Noah.onWidgetClose runs on every call, including calls made while a close is already
		// under way.
		Noah.onWidgetClose();
	}
	
	/**
	 * Created during activity construction, so it and closeHandler deliver on the main thread,
	 * where dialogs and views may be touched.
	 */
	private Handler errHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// The player may have left while the images loaded: onPause already reported 900 and
			// finished, so there is no screen left for the dialog.
			if (isFinishing()) {
				return;
			}
			// Set before the dialog is shown, so that a pause caused by it skips onPause's 900
			// report.
			errorShown = true;
			Bundle bundle = msg.getData();
			Logger.e(bundle.getString(errMessageKey));
			WidgetErrDialogFragment dialog = new WidgetErrDialogFragment();
			dialog.show(getFragmentManager(), "");
		}
	};
	
	private class UrlInterceptClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.v(false, "WebView.shouldOverrideUrlLoading:" + url);
			// During the closing animation, every navigation is swallowed, so a second link cannot
			// replace the recorded result.
			if (closing) return true;
			// A link is reported as result 900 with the URL. Other URLs return false and load
			// inside the WebView.
			if (DeviceOrientationUtil.isLinkUrl(url)) {
				resultMessage = new Message();
				resultMessage.what = 15;
				Bundle b = new Bundle();
				b.putInt("result", 900);
				b.putString("link", url);
				resultMessage.setData(b);
				closeWidget();
				return true;
			}
			return false;
		}
	}
	
	private Handler closeHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// Nor is a layout (and its WebView) built for a screen the player already left.
			if (isFinishing()) {
				return;
			}
			setupLayout();
		}
	};
	
	private void closeWidget() {
		if (closing) return;
		closing = true;
		
		// The view is looked up here in case setupLayout has not stored it yet.
		if (viewLayout == null) {
			viewLayout = (RelativeLayout) findViewById(getResources().getIdentifier("jp_synotia_sdk_widget_view_layout", "id", getPackageName()));
		}
		// Shrinks the panel to nothing around its center. setFillAfter keeps it collapsed until
		// finish takes effect.
		ScaleAnimation a = new ScaleAnimation(1f, 0f, 1f, 0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		a.setAnimationListener(new ScaleAnimation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
			}
			
			public void onAnimationRepeat(Animation animation) {}
			
			public void onAnimationEnd(Animation animation) {
			   // If onPause has already sent a result, nothing more is sent here; the activity
			   // still finishes.
			   if (resultHandler == null) {
			       resultHandler = new Noah.ResultHandler();
			       resultHandler.sendMessage(resultMessage);
			   }
			   finish();
			}
		});
		a.setStartOffset(0);
		a.setDuration(200);
		a.setFillAfter(true);
		viewLayout.startAnimation(a);
	}
	
	/**
	 * Public and static so that the framework can re-create the fragment on its own.
	 */
	public static class WidgetErrDialogFragment extends DialogFragment {
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int titleId = getResources().getIdentifier("jp_synotia_sdk_widget_err_title", "string", getActivity().getPackageName());
			int contentId = getResources().getIdentifier("jp_synotia_sdk_widget_err_message", "string", getActivity().getPackageName());
			int okButtonId = getResources().getIdentifier("jp_synotia_sdk_widget_err_ok_button", "string", getActivity().getPackageName());
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(titleId)
				.setMessage(contentId)
				.setPositiveButton(okButtonId, new DialogInterface.OnClickListener() {
					
					// Reports 901 through its own Noah.ResultHandler and finishes the host.
					// Because errorShown is set, the following onPause adds no 900.
					public void onClick(DialogInterface dialog, int which) {
						Message msg = new Message();
						msg.what = 15;
						Bundle b = new Bundle();
						b.putInt("result", 901);
						b.putString("link", "");
						msg.setData(b);
						
						Noah.ResultHandler handler = new Noah.ResultHandler();
						handler.sendMessage(msg);
						getActivity().finish();
					}
				});
			
			return builder.create();
		}
	}
	
	/**
	 * Takes the shorter side times 0.9 (0.6 on large screens) and makes the other side 1.333 times
	 * that. For a 1080 × 1920 portrait layout: width 972, height 972 × 1.333 = 1295.676, stored as
	 * 1295. For 1920 × 1080 the same numbers are swapped.
	 */
	private void computeSize(int parentWidth, int parentHeight) {
		
	    float rate = DeviceOrientationUtil.isLargeScreen(activity) ? 0.6f : 0.9f;
	    float imageScale = 1.333f;
	    float scaledWidth = 0f;
	    float scaledHeight = 0f;
	    if (parentWidth < parentHeight) {
	        scaledWidth = (int) (parentWidth * rate);
	        scaledHeight = scaledWidth * imageScale;
	    } else {
	        scaledHeight = (int) (parentHeight * rate);
	        scaledWidth = scaledHeight * imageScale;
	    }
	    
	    imageWidth = (int) scaledWidth;
	    imageHeight = (int) scaledHeight;
	}
	
	/**
	 * Called when the opening animation ends. The flag check keeps the WebView hidden before that
	 * point.
	 */
	private void showWebView() {
	    if (animationEnded) {
	        webView.setVisibility(View.VISIBLE);
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	    // webView stays null until setupLayout runs and again after onDestroy, so a resume before
	    // then does nothing. resumeTimers affects every WebView in the process.
	    if (webView != null) {
	        webView.onResume();
	        webView.resumeTimers();
	    }
	}
	
	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.destroy();
			// Cleared so that a later onResume skips the destroyed view.
			webView = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
	    // Leaving the screen counts as closing, unless the error dialog is what paused it. Whichever
	    // of this and closeWidget's animation end comes first creates resultHandler and sends the
	    // message, so no result is sent twice.
	    if (!errorShown) {
	        sendResult(900);
	        if (resultHandler == null) {
	            resultHandler = new Noah.ResultHandler();
	            resultHandler.sendMessage(resultMessage);
	        }
	        finish();
	    }
	}
	
	/**
	 * Combines the display rotation with the configuration orientation into a Surface.ROTATION_*
	 * value. For example, display ROTATION_0 with a landscape configuration gives ROTATION_90, and
	 * display ROTATION_90 with a portrait configuration gives ROTATION_180.
	 */
	private int getDeviceRotation() {
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		int orientation = 0;
		switch (wm.getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			orientation = Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation ? Surface.ROTATION_90 : Surface.ROTATION_180;
			break;
		case Surface.ROTATION_180:
			orientation = Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation ? Surface.ROTATION_270 : Surface.ROTATION_180;
			break;
		case Surface.ROTATION_270:
			orientation = Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation ? Surface.ROTATION_270 : Surface.ROTATION_0;
			break;
		default:
			orientation = Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation ? Surface.ROTATION_90 : Surface.ROTATION_0;
			break;
		}
		return orientation;
	}
	
	/**
	 * Converts getDeviceRotation into the matching fixed ActivityInfo orientation, for example
	 * ROTATION_90 into SCREEN_ORIENTATION_LANDSCAPE, and requests it.
	 */
	private void lockOrientation() {
		
		int activityOrientation = 0;
		switch (getDeviceRotation()) {
		case Surface.ROTATION_0:
			activityOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
		case Surface.ROTATION_90:
			activityOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		case Surface.ROTATION_180:
			activityOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			break;
		case Surface.ROTATION_270:
			activityOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			break;
		}
		
		activity.setRequestedOrientation(activityOrientation);
	}
	
	/**
	 * Uses the same mapping as lockOrientation but returns the value instead of applying it;
	 * positionLayout's case 6 uses it.
	 */
	private int getOrientationCode() {
		int curOrientration = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		switch (getDeviceRotation()) {
		case Surface.ROTATION_0: // portrait
			curOrientration = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
		case Surface.ROTATION_90: // landscape
			curOrientration = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		case Surface.ROTATION_180: // reverse portrait
			curOrientration = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			break;
		case Surface.ROTATION_270: // reverse landscape
			curOrientration = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			break;
		}
		
		return curOrientration;
	}
	
	// maps an ActivityInfo orientation to the widget orientation code used by positionLayout
	private int mapOrientation(int orientation) {
		// Any value other than the four fixed orientations maps to 0, the portrait code.
		int retOrientation = 0;
		switch (orientation) {
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			retOrientation = 0;
			break;
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			retOrientation = 1;
			break;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
			retOrientation = 2;
			break;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
			retOrientation = 3;
			break;
		}
		
		return retOrientation;
	}
	
	/**
	 * Sets the layout's rotation to the requested orientation minus the device rotation, sizes it
	 * to the rotated width and height, and centers the background image in it.
	 */
	private void positionLayout(int orientation, RelativeLayout layout) {
		
		// Starts at minus the device rotation, for example -90 for ROTATION_90. Each case below
		// adds the requested orientation's angle.
		int angle = 0;
		switch (getDeviceRotation()) {
		case Surface.ROTATION_0:
			angle = 0;
			break;
		case Surface.ROTATION_90:
			angle -= 90;
			break;
		case Surface.ROTATION_180:  
	        angle -= 180;
	        break;
		case Surface.ROTATION_270:
			angle -= 270;
			break;
		}
		
		int w = 0;
		int h = 0;
		
		int currentOrientation = getResources().getConfiguration().orientation;
		
		switch (orientation) {
		case 0:
			layout.setRotation(angle);
			// Width and height are swapped whenever the requested rotation crosses the current one.
			if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
				w = layout.getWidth();
				h = layout.getHeight();
			} else {
				w = layout.getHeight();
				h = layout.getWidth();
			}
			break;
		case 1:
			angle += 90;
			if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
				w = layout.getHeight();
				h = layout.getWidth();
			} else {
				w = layout.getWidth();
				h = layout.getHeight();
			}
			break;
		case 2:
			angle += 180;
			if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
				w = layout.getWidth();
				h = layout.getHeight();
			} else {
				w = layout.getHeight();
				h = layout.getWidth();
			}
			break;
		case 3:
			angle += 270;
			if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
				w = layout.getHeight();
				h = layout.getWidth();
			} else {
				w = layout.getWidth();
				h = layout.getHeight();
			}
			break;
		case 6:
			// follow the current device orientation
			positionLayout(mapOrientation(getOrientationCode()), layout);
			return;
		default:
			// Portrait keeps minus the device rotation. Landscape adds 90 and swaps the width and
			// height.
			switch (getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				layout.setRotation(angle);
				w = layout.getWidth();
				h = layout.getHeight();
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				angle += 90;
				w = layout.getHeight();
				h = layout.getWidth();
				break;
			}
			break;
		}
		
		// Sizes the image from the rotated dimensions, so the proportions are those the player
		// sees.
		computeSize(w, h);
		
		boolean reverse = false;
		// True only when width and height were actually swapped, meaning both differ, which a
		// square layout never triggers.
		if ((h != layout.getHeight()) && (w != layout.getWidth())) {
			reverse = true;
		}
		
		ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
		layoutParams.width = w;
		layoutParams.height = h;
		layout.setLayoutParams(layoutParams);
		
		if (reverse) {
		    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
		    // Shifts the swapped box so its center stays at the screen's center. For 1080 × 1920
		    // turned to w 1920, h 1080: left = 540 - 960 = -420 and top = 960 - 540 = 420, which
		    // puts the center at (540, 960).
		    marginParams.setMargins((h / 2) - (w / 2), (w / 2) - (h / 2), 0, 0);
		}
		layout.setRotation(angle);
		
		ImageView backImage = (ImageView) findViewById(getResources().getIdentifier("jp_synotia_sdk_widget_back_image", "id", getPackageName()));
		backImage.setImageBitmap(ImageUtil.createResizedBitmap(backgroundImage, imageWidth, imageHeight));
		ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) backImage.getLayoutParams();
		// Centers the image. For w 1080, h 1920 and a 972 × 1295 image, the margins are 54 on the
		// left and 312 on top (from 312.5).
		marginParams.setMargins((int) ((w - imageWidth) / 2.0f), (int) ((h - imageHeight) / 2.0f), 0, 0);
		backImage.setLayoutParams(marginParams);
	}
}
