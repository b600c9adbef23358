/*
 * Plays a video from a URL inside a fragment that slides up over the host screen, draws it on a
 * TextureView framed by a title header and a promotion footer, and reports how far the viewer got.
 * Playback starts only after both the slide-in animation has ended and the MediaPlayer has
 * prepared asynchronously; whichever finishes second starts it through startPlayback. Each new
 * TextureView frame updates playPosition and the progress bar. On completion a pool thread reports
 * the view and posts the reply to finishHandler or errorHandler, which call close. Every other
 * close reports a stop with position and duration, slides the view down and hands a result Intent
 * to the listener, waiting while the fragment is paused.
 */
package jp.synotia.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import jp.synotia.sdk.framework.network.HttpResponse;
import jp.synotia.sdk.framework.network.StringContentLoader;
import jp.synotia.sdk.framework.util.ImageUtil;
import jp.synotia.sdk.framework.util.Logger;
import jp.synotia.sdk.framework.util.ThreadManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment registers itself for the MediaPlayer and SurfaceTexture callbacks. The overlay
 * controls (gray bar, play icon, volume and fullscreen buttons, progress bar, spinner) are created
 * in code inside surfaceLayout, and each is built only once.
 */
public class NoahVideoFragment extends NoahBaseFragment implements
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, TextureView.SurfaceTextureListener {

    // 引数・自身の変数
    public static final String KEY_VIDEO_ID = "video_id";

    /**
     * Argument keys read in onCreateView; KEY_VIDEO_ID and KEY_VIDEO_COM_RESULT are also the
     * extras of the result Intent built in closeWithResult.
     */
    public static final String KEY_VIDEO_URL = "video_url";

    public static final String KEY_PROMOTION_TEXT = "notice";

    public static final String KEY_TITLE_TEXT = "title";

    /**
     * 0 selects layoutInitial and any other value selects layoutForOrientation; 1 while the screen
     * is landscape also forces portrait.
     */
    public static final String KEY_ORIENTATION = "orientation";

    /**
     * Mapped to a requested screen orientation by applyOrientation, which is used only when the
     * KEY_ORIENTATION rule above does not apply.
     */
    public static final String KEY_GAME_ORIENTATION = "game_orientation";

    public static final String KEY_VIDEO_COM_RESULT = "video_comp_result";

    /**
     * Read from the literal argument key "uid" and sent with both the completion and the stop
     * requests.
     */
    private String uid = null;

    /**
     * Zero until the first layout pass; it then holds the view's bottom, which is the distance of
     * both the slide-in and the slide-out. A nonzero value also stops later layout passes from
     * restarting the slide-in.
     */
    private int slideOffset = 0;

    private RelativeLayout videoLayout;

    private RelativeLayout videoViewLayout;

    private View fullscreenBackground;

    private RelativeLayout surfaceLayout;

    /**
     * Created in onCreateView, reset and reused by preparePlayer, and released by close and
     * releasePlayer; click and toggle handlers return early once it is null.
     */
    private MediaPlayer mediaPlayer = null;

    private TextureView textureView;

    private Surface surface;

    /**
     * Last positive playback time in milliseconds, taken from frame updates; it gates the
     * completion report and is sent as the stop position.
     */
    private int playPosition = 0;

    private ProgressBar seekBar;

    private ProgressBar loadingBar;

    /**
     * Becomes true only when the completion reply parses as JSON, and it decides between a
     * completed and a stopped result.
     */
    private boolean finished = false;

    /**
     * Set by the prepared listener in preparePlayer; nothing in this class sets it back to false.
     */
    private boolean prepared = false;

    /**
     * True once the slide-in animation has ended; startPlayback needs both this and prepared.
     */
    private boolean layoutReady = false;

    /**
     * Set when the slide-out animation ends, so onResume can finish a close that was deferred
     * because the fragment was paused.
     */
    private boolean closePending = false;

    private ImageView playIcon = null;

    private String videoId = "";

    private String videoUrl = "";

    private Context context;

    private String promotionText = "";

    private String titleText = "";

    private JSONObject finishJson = null;

    private View rootView;

    private int viewWidth;

    private int viewHeight;

    private ImageButton volumeButton = null;

    private ImageButton fullscreenButton = null;

    private ImageButton closeButton = null;

    /**
     * Holds the state before the latest tap; toggleFullscreen tests it and flips it last.
     */
    private boolean fullscreen = false;

    private DisplayMetrics displayMetrics;

    /**
     * Guard that makes close run only once, whether it is reached from the close button, the error
     * dialog or finishHandler.
     */
    private boolean closing = false;

    private View grayBar;

    /**
     * Starts at 0, so preparePlayer applies silence and the video begins muted until toggleVolume
     * sets it to 1.
     */
    private float volume = 0.0f;

    private int orientationSetting = 0;

    /**
     * Captured once in onCreateView; every later branch on orientation reads this object.
     */
    private Configuration configuration;

    private int fullscreenButtonWidth = 0;

    private int volumeButtonWidth = 0;

    /**
     * Set in onStop so that onSurfaceTextureAvailable reattaches the existing player to the new
     * Surface instead of preparing it again.
     */
    private boolean stopped = false;

    /**
     * True between onPause and onResume; it blocks startPlayback and defers closeWithResult.
     */
    private boolean paused = false;

    /**
     * Size of the video area in fullscreen, computed by the layout methods and applied by
     * toggleFullscreen.
     */
    private int savedWidth = 0;
    private int savedHeight = 0;

    /**
     * Windowed frame geometry of the video. toggleFullscreen restores it, and a nonzero videoWidth
     * tells onSurfaceTextureAvailable that layout has already run.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int videoLeft = 0;
    private int videoTop = 0;

    /**
     * A Handler built with no looper argument runs on the looper of the thread that constructs the
     * fragment, so the pool threads only post messages here and the dialog is created on that
     * thread.
     */
    private Handler errorHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The message may be empty, as for a non-200 reply, or null when the exception had no
            // message.
            String message = msg.getData().getString("video_err_message");
            Logger.e(message);
            // A request that fails after the user closed and the fragment detached has no screen
            // left to show the dialog on.
            if (context == null) {
                return;
            }
            showErrorDialog();
        }
    };

    /**
     * Receives the body of a successful completion reply. A body that does not parse still closes,
     * but as a stop, because finished stays false.
     */
    private Handler finishHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            JSONObject json;
            try {
                json = new JSONObject(bundle.getString("video_finish"));
            } catch (JSONException e) {
                close();
                return;
            }
            // finished and finishJson are both set before close, so close skips the stop request
            // and closeWithResult reports completion.
            finished = true;
            finishJson = json;
            close();
        }
    };

    /**
     * Reads the arguments, requests an orientation, inflates the layout and creates the player.
     * Playback waits for two later events: the slide-in started by the layout listener and the
     * surface that the TextureView reports.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Resources resources = getResources();

        videoId = getArguments().getString(KEY_VIDEO_ID);
        videoUrl = getArguments().getString(KEY_VIDEO_URL);
        promotionText = getArguments().getString(KEY_PROMOTION_TEXT);
        titleText = getArguments().getString(KEY_TITLE_TEXT);
        // A missing argument gives null here, and that null is what the requests send.
        uid = getArguments().getString("uid");
        orientationSetting = getArguments().getInt(KEY_ORIENTATION);

        configuration = resources.getConfiguration();
        // Example: orientationSetting 1 on a landscape screen requests portrait and ignores
        // KEY_GAME_ORIENTATION; orientationSetting 1 on a portrait screen falls to the else
        // branch.
        if (orientationSetting == 1 && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            final int gameOrientation = getArguments().getInt(KEY_GAME_ORIENTATION);
            applyOrientation(gameOrientation);
        }

        // Layouts, ids and strings are looked up by name in the host application's package, so
        // that package must define every jp_synotia_sdk_ resource used here.
        final int layoutId = resources.getIdentifier("jp_synotia_sdk_fragment_video", "layout",
                context.getPackageName());

        final View view = inflater.inflate(layoutId, container, false);

        displayMetrics = resources.getDisplayMetrics();

        final int videoLayoutId = resources.getIdentifier("jp_synotia_sdk_video_layout", "id",
                context.getPackageName());
        videoLayout = (RelativeLayout) view.findViewById(videoLayoutId);

        final int videoViewLayoutId = resources.getIdentifier("jp_synotia_sdk_video_view_layout", "id",
                context.getPackageName());
        videoViewLayout = (RelativeLayout) view.findViewById(videoViewLayoutId);

        final int fullscreenBackgroundId = resources.getIdentifier(
                "jp_synotia_sdk_video_fullscreen_backcolor_layout",
                "id", context.getPackageName());
        fullscreenBackground = view.findViewById(fullscreenBackgroundId);

        // The listener stays registered, but after the first pass slideOffset is nonzero and later
        // passes return at once.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (slideOffset != 0) {
                    return;
                }
                // right and bottom are stored as the view's size; every later layout computation
                // measures from viewWidth and viewHeight.
                viewWidth = right;
                viewHeight = bottom;

                // The view starts one full height below its place and slides up to it over 500 ms.
                TranslateAnimation anim = new TranslateAnimation(0, 0, bottom, 0);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        layoutReady = true;

                        surfaceLayout.setVisibility(View.VISIBLE);
                        // If the player is still preparing this call does nothing, and the
                        // prepared listener starts playback instead.
                        startPlayback();
                    }
                });
                anim.setStartOffset(0);
                anim.setDuration(500);
                anim.setInterpolator(new DecelerateInterpolator());
                // Fill-after keeps the end position after the animation.
                anim.setFillAfter(true);
                v.startAnimation(anim);

                // Set after the animation starts, which also marks the slide-in as done for later
                // layout passes.
                slideOffset = bottom;
            }
        });

        final int closeButtonId = resources.getIdentifier("jp_synotia_sdk_close_button", "id", context.getPackageName());
        closeButton = (ImageButton) view.findViewById(closeButtonId);
        final Bitmap closeIcon = ResourceBitmapLoader.getInstance(context).getBitmap(1);
        // The close icon is scaled to 44 dp square; for example a density of 2.0 gives 88 by 88
        // pixels.
        final int intrinsicWidth = (int) (44.0f * displayMetrics.density);
        final int intrinsicHeight = (int) (44.0f * displayMetrics.density);
        closeButton.setImageBitmap(ImageUtil.createResizedBitmap(closeIcon, intrinsicWidth,
                intrinsicHeight));
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                close();
            }
        });

        final int surfaceLayoutId = resources.getIdentifier("jp_synotia_sdk_video_surface_layout", "id",
                context.getPackageName());
        surfaceLayout = (RelativeLayout) view.findViewById(surfaceLayoutId);
        surfaceLayout.setBackgroundColor(Color.BLACK);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        // A tap toggles between play and pause. Once close has released the player, mediaPlayer is
        // null and taps do nothing.
        textureView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mediaPlayer == null) {
                    return;
                }
                if (mediaPlayer.isPlaying()) {
                    pausePlayback();
                } else {
                    startPlayback();
                }
            }
        });
        surfaceLayout.addView(textureView);

        rootView = view;
        finished = false;
        // This player is the one preparePlayer resets and configures when the surface becomes
        // available.
        mediaPlayer = new MediaPlayer();

        return view;
    }

    /**
     * The SDK level check keeps this overload from setting context on API 23 and above, where the
     * Context overload sets it.
     */
    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            context = act;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Nulling context makes errorHandler drop late failures instead of building a dialog on a
        // detached fragment.
        context = null;
    }

    /**
     * Sets the bar's maximum to the duration in milliseconds so that the frame-driven progress
     * values in onSurfaceTextureUpdated fit its range.
     */
    private void updateProgress() {
        if (mediaPlayer != null && seekBar != null) {
            seekBar.setMax(mediaPlayer.getDuration());
            seekBar.setProgress(playPosition);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    /**
     * Reports a finished view on a pool thread. The reply reaches finishHandler on status 200, and
     * errorHandler on any other status or on an exception.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion counts only if at least one frame reported a positive position, so a player
        // that ends before showing a frame sends nothing.
        if (prepared && mediaPlayer != null && playPosition > 0) {
            // Fields are copied into locals so the request uses the values current at completion,
            // even if onDetach later nulls context.
            final Context context = this.context;
            final Handler finishHandlerLocal = finishHandler;
            final Handler errorHandlerLocal = errorHandler;
            final String videoIdValue = videoId;
            final String uidValue = uid;
            ThreadManager.getThreadPool().submit(new Runnable() {

                @Override
                public void run() {
                    HttpResponse res = null;
                    try {
                        res = NoahRequestHelper.getInstance(context).sendVideoComplete(Noah.getGameUserId(),
                                videoIdValue, uidValue);

                        // Only status 200 is treated as success; every other status goes to the
                        // error dialog with an empty message.
                        if (res.getStatusCode() == 200) {
                            String body = res.getContent(new StringContentLoader());
                            Logger.v("HTTP BODY:" + body);
                            Message message = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("video_finish", body);
                            message.setData(bundle);
                            finishHandlerLocal.sendMessage(message);
                        } else {
                            Logger.e("HTTP REQUEST FAILED: " + res.getStatusCode());
                            Message message = new Message();
                            Bundle bundle = new Bundle();
                            // An empty message still makes errorHandler show the dialog, and the
                            // dialog's button closes the fragment.
                            bundle.putString("video_err_message", "");
                            message.setData(bundle);
                            errorHandlerLocal.sendMessage(message);
                        }

                    } catch (InvalidKeyException e) {
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("video_err_message", e.getMessage());
                        message.setData(bundle);
                        errorHandlerLocal.sendMessage(message);
                    } catch (NoSuchAlgorithmException e) {
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("video_err_message", e.getMessage());
                        message.setData(bundle);
                        errorHandlerLocal.sendMessage(message);
                    } catch (IOException e) {
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("video_err_message", e.getMessage());
                        message.setData(bundle);
                        errorHandlerLocal.sendMessage(message);
                    } finally {
                        // The response is closed on every path, including the exception paths that
                        // post an error.
                        if (res != null) {
                            res.close();
                            res = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * Idempotent through the closing flag. It sends a stop report unless the video finished,
     * starts the slide-out, and releases the player at once, so the sound stops while the view
     * animates away.
     */
    public void close() {
        if (closing) {
            return;
        }
        closing = true;

        // Slides from the current place down by slideOffset, the same distance the slide-in used.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, slideOffset);

        // A completed video already reported itself through onCompletion, so only an unfinished
        // view reports a stop.
        if (!finished) {
            final Context context = this.context;
            final int position = playPosition;
            // The duration must be read here, before the release below; after release mediaPlayer
            // is null and 0 would be sent.
            final int duration = (mediaPlayer == null) ? 0 : mediaPlayer.getDuration();
            final String videoIdValue = videoId;
            final String uidValue = uid;
            ThreadManager.getThreadPool().submit(new Runnable() {

                @Override
                public void run() {
                    HttpResponse res = null;
                    try {
                        res = NoahRequestHelper.getInstance(context).sendVideoStop(Noah.getGameUserId(),
                                videoIdValue, String.valueOf(position), String.valueOf(duration), uidValue);

                        // The reply is not inspected; failures and exceptions end the task
                        // silently, and close goes on regardless.
                        if (res == null) {
                            return;
                        }
                    } catch (InvalidKeyException e) {
                        return;
                    } catch (NoSuchAlgorithmException e) {
                        return;
                    } catch (IOException e) {
                        return;
                    } finally {
                        if (res != null) {
                            res.close();
                            res = null;
                        }
                    }
                }
            });
        }
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // closePending must be set before the call so that a deferral because of pause can
                // be completed later by onResume.
                closePending = true;
                closeWithResult();
            }
        });
        anim.setStartOffset(0);
        anim.setDuration(500);
        anim.setInterpolator(new DecelerateInterpolator());
        rootView.startAnimation(anim);

        // This runs as soon as the animation starts, not at its end, so every later mediaPlayer
        // check sees null.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Pausing also shows the play icon, and paused keeps startPlayback and closeWithResult from
     * acting until onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        pausePlayback();
        paused = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }

    /**
     * Playback is not restarted here; the play icon that pausePlayback showed stays until the
     * video is tapped.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (loadingBar != null && prepared) {
            loadingBar.setVisibility(View.INVISIBLE);
        }
        paused = false;
        // Finishes a close whose slide-out ended while the fragment was paused.
        if (closePending) {
            closeWithResult();
        }
    }

    /**
     * Called from the end of the slide-in, from the prepared listener and from taps; it starts
     * only when prepared, laid out and not paused, so the last of these events starts playback.
     */
    private void startPlayback() {
        if (!prepared || !layoutReady || paused) {
            return;
        }
        if (mediaPlayer != null) {
            mediaPlayer.start();
            updateProgress();
            if (loadingBar != null) {
                loadingBar.setVisibility(View.INVISIBLE);
            }
            if (playIcon != null) {
                playIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The prepared check keeps pause from being called on a player that has not finished
     * preparing; the play icon is shown either way.
     */
    private void pausePlayback() {
        if (prepared) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        if (playIcon != null) {
            playIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Releases everything and asks the listener to remove this fragment with the result. While
     * paused it returns, leaving closePending set for onResume.
     */
    private void closeWithResult() {
        if (paused) {
            return;
        }

        releasePlayer();
        if (finished) {
            Intent intent = null;

            // A finished view returns an Intent with the id and true; if finishJson were null the
            // listener would get a null Intent.
            if (finishJson != null) {
                intent = new Intent();
                intent.putExtra(KEY_VIDEO_ID, videoId);
                intent.putExtra(KEY_VIDEO_COM_RESULT, true);
            }

            getListener().requestCloseFragment(fragment(), intent);
        } else {
            // Any close without a parsed completion reply returns the id with false.
            Intent intent = new Intent();
            intent.putExtra(KEY_VIDEO_ID, videoId);
            intent.putExtra(KEY_VIDEO_COM_RESULT, false);
            getListener().requestCloseFragment(fragment(), intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    /**
     * Releases the player, clears the overlays out of surfaceLayout and releases the Surface. Each
     * step checks for null, so calls from both closeWithResult and onDestroy are harmless.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (surfaceLayout != null) {
            surfaceLayout.removeAllViews();
            surfaceLayout = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * Size changes are ignored; the frame keeps the geometry computed when the surface became
     * available.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {

    }

    /**
     * Runs when the TextureView gets its buffer, which first happens after the view is attached,
     * and again when it returns after a stop.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);

        // Returning after onStop with a laid-out player only attaches the new Surface, keeping the
        // playback position and the overlays.
        if (stopped && mediaPlayer != null && videoWidth != 0) {
            mediaPlayer.setSurface(surface);
        } else {
            // The player must be prepared before the layout, because preparePlayer reads surface
            // and the layout below builds the overlays.
            preparePlayer();

            // orientationSetting 0 uses the layout that adapts to the screen; other values use the
            // fixed tall frame.
            if (orientationSetting == 0) {
                layoutInitial(width, height);
            } else {
                layoutForOrientation(width, height);
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture; the Surface built on it
        // is released here, and a new one is made in onSurfaceTextureAvailable.
        return true;
    }

    /**
     * Called for each new frame, so playPosition follows the frame on screen; a position of 0 is
     * skipped and the last positive value stays.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        if (seekBar != null && mediaPlayer != null && prepared) {
            int pos = mediaPlayer.getCurrentPosition();
            if (pos > 0) {
                playPosition = pos;
                seekBar.setProgress(pos);
            }
        }
    }

    /**
     * Fixed tall frame for orientationSetting other than 0. The video fills the height between a
     * 44 dp header and a 60 dp footer, and its width is 0.563 of that height, centered. The
     * incoming width and height are replaced and only set the fullscreen size.
     */
    private void layoutForOrientation(int width, int height) {
        videoLayout.setBackgroundColor(Color.BLACK);
        int videoWidth = 0;
        int videoHeight = 0;
        int top = 0;
        int left = 0;

        switch (configuration.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // Example at density 2.0 in a 1080 by 1920 view: height 1920 - 208 = 1712, width
                // (int)(1712 * 0.563) = 963, top 88, left 540 - 481 = 59.
                videoHeight = (int) (viewHeight - (44.0f + 60.0f) * displayMetrics.density);
                videoWidth = (int) (videoHeight * 0.563f);
                top = (int) (44.0f * displayMetrics.density);
                left = viewWidth / 2 - videoWidth / 2;
                // Fullscreen size for the same example: 1920 high and (int)(1920 * 0.563) = 1080
                // wide.
                height = viewHeight;
                width = (int) (height * 0.563f);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                videoHeight = (int) (viewHeight - (44.0f + 60.0f) * displayMetrics.density);
                videoWidth = (int) (videoHeight * 0.563f);
                top = (int) (44.0f * displayMetrics.density);
                left = viewWidth / 2 - videoWidth / 2;
                height = viewHeight;
                width = (int) (height * 0.563f);
                break;
            default:
                width = 0;
                height = 0;
                break;
        }

        // Any orientation other than portrait or landscape leaves the saved size and the video
        // size at 0.
        savedWidth = width;
        savedHeight = height;

        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoLeft = left;
        this.videoTop = top;

        // true makes the header and footer frames span the whole view width from left 0.
        layoutVideoFrame(displayMetrics, videoWidth, videoHeight, true);
    }

    /**
     * Layout for orientationSetting 0. On a portrait screen the video spans the width; a landscape
     * tablet gets 60 percent of the width; a landscape phone fits between the header and footer.
     * Each case also sets the fullscreen size.
     */
    private void layoutInitial(int width, int height) {
        int videoWidth = 0;
        int videoHeight = 0;
        int top = 0;
        int left = 0;

        switch (configuration.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // Example at density 2.0 in a 1080 by 1920 view: width 1080, height (int)(1080 *
                // 0.563) = 608, top 88, left 0.
                videoWidth = viewWidth;
                videoHeight = (int) (videoWidth * 0.563f);
                top = (int) (44.0f * displayMetrics.density);
                left = viewWidth / 2 - videoWidth / 2;
                // The fullscreen size uses the screen's long side as the width: 1920 by 1080 in
                // the example, which toggleFullscreen rotates by 90 degrees.
                width = viewHeight;
                height = (int) (width * 0.563f);

                // The cast relies on the parent giving videoViewLayout margin-capable layout
                // params.
                MarginLayoutParams params = (MarginLayoutParams) videoViewLayout.getLayoutParams();
                params.setMargins(0, (int) (60.0f * displayMetrics.density), 0, 0);
                videoViewLayout.setLayoutParams(params);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                // The tablet test decides between the 60 percent frame with a top margin and the
                // frame fitted to the height.
                if (DeviceOrientationUtil.isTablet(context)) {
                    videoWidth = (int) (viewWidth * 0.6);
                    videoHeight = (int) (videoWidth * 0.563f);
                    top = (int) (44.0f * displayMetrics.density);
                    left = viewWidth / 2 - videoWidth / 2;
                    width = viewWidth;
                    height = (int) (width * 0.563f);

                    MarginLayoutParams layoutParams = (MarginLayoutParams) videoViewLayout
                            .getLayoutParams();
                    layoutParams.setMargins(0, (int) (60.0f * displayMetrics.density), 0, 0);
                    videoViewLayout.setLayoutParams(layoutParams);
                } else {
                    // Example at density 2.0 in a 1920 by 1080 view: height 1080 - 208 = 872,
                    // width (int)(872 * 1.778) = 1550, left 960 - 775 = 185.
                    videoHeight = (int) (viewHeight - (44.0f + 60.0f) * displayMetrics.density);
                    videoWidth = (int) (videoHeight * 1.778);
                    top = (int) (44.0f * displayMetrics.density);
                    left = viewWidth / 2 - videoWidth / 2;
                    // Both landscape cases size fullscreen from the full view width: 1920 by
                    // (int)(1920 * 0.563) = 1080.
                    width = viewWidth;
                    height = (int) (width * 0.563f);
                }
                break;
            default:
                width = 0;
                height = 0;
                break;
        }

        savedWidth = width;
        savedHeight = height;

        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoLeft = left;
        this.videoTop = top;

        layoutVideoFrame(displayMetrics, videoWidth, videoHeight, false);
    }

    /**
     * Sizes the header and footer frames, fills in both texts, places surfaceLayout at videoLeft
     * and videoTop, and builds the overlays. It reads the stored videoLeft and videoTop, so a
     * layout method must set them first.
     */
    private void layoutVideoFrame(DisplayMetrics displayMetrics, int videoWidth, int videoHeight,
            boolean forceFullScreen) {
        int left = this.videoLeft;
        int top = this.videoTop;
        int frameLeft;

        // A forced full-width layout puts the frames at left 0; otherwise they line up with the
        // video's left edge.
        if (forceFullScreen) {
            frameLeft = 0;
        } else {
            frameLeft = left;
        }

        int viewId = getResources().getIdentifier("jp_synotia_sdk_bg_frame_layout", "id",
                context.getPackageName());
        View view = rootView.findViewById(viewId);
        LayoutParams param = view.getLayoutParams();
        if (forceFullScreen) {
            param.width = viewWidth;
        } else {
            param.width = videoWidth;
        }

        // Header height is 44 dp, the same 44 dp the layout methods use as the video's top.
        param.height = (int) (44.0f * displayMetrics.density);
        view.setLayoutParams(param);
        // Saved before the margin call so that the footer can be placed at header height plus
        // video height.
        final int headerHeight = param.height;

        MarginLayoutParams mParams = (MarginLayoutParams) view.getLayoutParams();
        mParams.setMargins(frameLeft, 0, 0, 0);
        view.setLayoutParams(mParams);

        viewId = getResources().getIdentifier("jp_synotia_sdk_bg_frame_layout_under", "id",
                context.getPackageName());
        view = rootView.findViewById(viewId);
        param = view.getLayoutParams();
        if (forceFullScreen) {
            param.width = viewWidth;
        } else {
            param.width = videoWidth;
        }
        param.height = (int) (60.0f * displayMetrics.density);
        view.setLayoutParams(param);

        // the lower frame sits right below the header and the video
        mParams = (MarginLayoutParams) view.getLayoutParams();
        mParams.setMargins(frameLeft, headerHeight + videoHeight, 0, 0);
        view.setLayoutParams(mParams);

        viewId = getResources().getIdentifier("jp_synotia_sdk_text_header", "id", context.getPackageName());
        TextView headerText = (TextView) rootView.findViewById(viewId);
        headerText.setText(titleText);

        viewId = getResources().getIdentifier("jp_synotia_sdk_text_under", "id", context.getPackageName());
        TextView underText = (TextView) rootView.findViewById(viewId);
        underText.setText(promotionText);
        // The right margin is half the width left beside the footer, measured from the footer's
        // params: 0 when it spans the view, (1080 - 963) / 2 = 58 for a 963-pixel footer in a
        // 1080-pixel view.
        MarginLayoutParams param2 = (MarginLayoutParams) underText.getLayoutParams();
        param2.setMargins(param2.leftMargin, param2.topMargin, (viewWidth - param.width) / 2,
                param2.bottomMargin);
        underText.setLayoutParams(param2);

        // Fresh RelativeLayout params give surfaceLayout exactly the video size; the margins are
        // set on them in the next step.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
        surfaceLayout.setLayoutParams(params);

        MarginLayoutParams params2 = (MarginLayoutParams) surfaceLayout.getLayoutParams();
        params2.setMargins(left, top, 0, 0);
        surfaceLayout.setLayoutParams(params2);

        // The overlays must exist before the lines below, because the play icon and both buttons
        // are created inside this call.
        layoutOverlays(videoWidth, videoHeight);

        // The play icon stays hidden while the video is loading or playing; pausePlayback shows
        // it.
        playIcon.setVisibility(View.INVISIBLE);
        volumeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleVolume();
            }
        });
        fullscreenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleFullscreen();
            }
        });
    }

    /**
     * Switches between the framed video and the fullscreen video. It swaps the button icon, hides
     * or shows the close button, and resizes, moves and may rotate surfaceLayout. It does nothing
     * once the player has been released.
     */
    private void toggleFullscreen() {
        if (mediaPlayer == null) {
            return;
        }

        Bitmap bmp = null;
        // Leaving fullscreen restores the stored windowed geometry, clears any rotation on
        // portrait, and puts back the 60 dp top margin in the same cases where the initial layout
        // set it.
        if (fullscreen) {
            fullscreenBackground.setVisibility(View.INVISIBLE);
            bmp = ResourceBitmapLoader.getInstance(context).getBitmap(30);
            closeButton.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
            surfaceLayout.setLayoutParams(params);

            MarginLayoutParams params2 = (MarginLayoutParams) surfaceLayout.getLayoutParams();
            params2.setMargins(videoLeft, videoTop, 0, 0);
            surfaceLayout.setLayoutParams(params2);

            layoutOverlays(videoWidth, videoHeight);

            switch (configuration.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    surfaceLayout.setRotation(0);
                    if (orientationSetting == 0) {
                        MarginLayoutParams params3 = (MarginLayoutParams) videoViewLayout
                                .getLayoutParams();
                        params3.setMargins(0, (int) (60.0f * displayMetrics.density), 0, 0);
                        videoViewLayout.setLayoutParams(params3);
                    }
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    if (DeviceOrientationUtil.isTablet(context)) {
                        MarginLayoutParams params3 = (MarginLayoutParams) videoViewLayout
                                .getLayoutParams();
                        params3.setMargins(0, (int) (60.0f * displayMetrics.density), 0, 0);
                        videoViewLayout.setLayoutParams(params3);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Entering fullscreen shows the backdrop view, hides the close button and applies the
            // saved fullscreen size.
            fullscreenBackground.setVisibility(View.VISIBLE);
            bmp = ResourceBitmapLoader.getInstance(context).getBitmap(29);
            closeButton.setVisibility(View.INVISIBLE);

            switch (configuration.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    if (orientationSetting == 0) {
                        MarginLayoutParams params3 = (MarginLayoutParams) videoViewLayout
                                .getLayoutParams();
                        params3.setMargins(0, 0, 0, 0);
                        videoViewLayout.setLayoutParams(params3);

                        // In the portrait case with orientationSetting 0 the saved size is wider
                        // than tall, for example 1920 by 1080, and is rotated below to stand
                        // upright.
                        int width = savedWidth;
                        int height = savedHeight;

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,
                                height);
                        surfaceLayout.setLayoutParams(params);

                        layoutOverlays(width, height);

                        // rotate the video by 90 degrees to fill the portrait screen
                        MarginLayoutParams params2 = (MarginLayoutParams) surfaceLayout
                                .getLayoutParams();
                        // Example: width 1920, height 1080, viewWidth 1080 give a left of -960 +
                        // 540 + 0 = -420 and a top of 420. The center is then (540, 960), and
                        // rotating about it makes the view cover 0 to 1080 by 0 to 1920.
                        params2.setMargins((int) (-width / 2 + height / 2 + (viewWidth - height) * 0.5),
                                width / 2 - height / 2, width * 2, 0);
                        surfaceLayout.setLayoutParams(params2);

                        // Rotation pivots on the view's center by default, which the margins above
                        // are computed around.
                        surfaceLayout.setRotation(90.0f);
                    } else {
                        // With a fixed tall frame the saved size is already upright, for example
                        // 1080 by 1920, and is only centered: 540 - 540 gives left 0.
                        int width = savedWidth;
                        int height = savedHeight;

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,
                                height);
                        surfaceLayout.setLayoutParams(params);

                        layoutOverlays(width, height);

                        MarginLayoutParams params2 = (MarginLayoutParams) surfaceLayout
                                .getLayoutParams();
                        params2.setMargins(viewWidth / 2 - width / 2, 0, 0, 0);
                        surfaceLayout.setLayoutParams(params2);
                    }
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    MarginLayoutParams params3 = (MarginLayoutParams) videoViewLayout
                            .getLayoutParams();
                    params3.setMargins(0, 0, 0, 0);
                    videoViewLayout.setLayoutParams(params3);

                    int width = savedWidth;
                    int height = savedHeight;

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,
                            height);
                    surfaceLayout.setLayoutParams(params);

                    MarginLayoutParams params2 = (MarginLayoutParams) surfaceLayout
                            .getLayoutParams();
                    // Centered on both axes; a 1920 by 1080 fullscreen size in a 1920 by 1080 view
                    // gives margins of 0 and 0.
                    params2.setMargins(viewWidth / 2 - width / 2, viewHeight / 2 - height / 2, 0, 0);
                    surfaceLayout.setLayoutParams(params2);

                    layoutOverlays(width, height);
                    break;
                default:
                    break;
            }
        }
        // The icon is sized from half the bitmap's pixel dimensions converted through pixelToDip,
        // the same rule used when the button was created.
        fullscreenButton.setImageBitmap(ImageUtil.createResizedBitmap(bmp,
                ImageUtil.pixelToDip(displayMetrics, bmp.getWidth() / 2),
                ImageUtil.pixelToDip(displayMetrics, bmp.getHeight() / 2)));
        // Flipped only after the branches above, which tested the state before the tap.
        fullscreen = !fullscreen;
    }

    /**
     * The order matters: the gray bar must be laid out first, because the volume button,
     * fullscreen button and progress bar read its layout params.
     */
    private void layoutOverlays(int width, int height) {
        layoutGrayBar(width, height);
        layoutPlayIcon(width, height);
        layoutVolumeButton(width, height);
        layoutFullscreenButton(width, height);
        layoutSeekBar(width, height);
        layoutLoading(width, height);
    }

    /**
     * Creates the semi-transparent bar once. Later calls only move it to the bottom 40 dp of the
     * given area.
     */
    private void layoutGrayBar(int width, int height) {
        if (grayBar == null) {
            grayBar = new View(context);
            // getLayoutParams below works on first use only because addView into a RelativeLayout
            // gives the child default params.
            grayBar.setBackgroundColor(Color.argb(0x7f, 0xab, 0xab, 0xab));
            surfaceLayout.addView(grayBar);
        }

        final int barHeight = (int) (40.0f * displayMetrics.density);

        LayoutParams param = grayBar.getLayoutParams();
        param.width = width;
        param.height = barHeight;
        grayBar.setLayoutParams(param);

        MarginLayoutParams mparams = (MarginLayoutParams) grayBar.getLayoutParams();
        // Example at density 2.0 with a height of 608: the bar is 80 pixels tall at top margin
        // 528.
        mparams.setMargins(0, height - barHeight, 0, 0);
        grayBar.setLayoutParams(mparams);

    }

    /**
     * Centers the spinner with a fixed 70-pixel offset, which is not scaled by density.
     */
    private void layoutLoading(int width, int height) {
        if (loadingBar == null) {
            loadingBar = new ProgressBar(context, null, android.R.attr.progressBarStyleInverse);
            surfaceLayout.addView(loadingBar);
        }

        MarginLayoutParams param = (MarginLayoutParams) loadingBar.getLayoutParams();
        param.setMargins(width / 2 - 70, height / 2 - 70, 0, 0);
        loadingBar.setLayoutParams(param);
    }

    /**
     * Creates the fullscreen button once with bitmap 30, the same one toggleFullscreen shows when
     * leaving fullscreen. On every call it sits near the bar's right end, centered vertically
     * within the bar.
     */
    private void layoutFullscreenButton(int width, int height) {
        if (fullscreenButton == null) {
            fullscreenButton = new ImageButton(context);
            fullscreenButton.setBackgroundColor(Color.TRANSPARENT);
            Bitmap bmp = ResourceBitmapLoader.getInstance(context).getBitmap(30);
            // Half the source bitmap width is kept as the button width that layoutSeekBar
            // subtracts.
            fullscreenButtonWidth = bmp.getWidth() / 2;
            fullscreenButton.setImageBitmap(ImageUtil.createResizedBitmap(bmp,
                    ImageUtil.pixelToDip(displayMetrics, fullscreenButtonWidth),
                    ImageUtil.pixelToDip(displayMetrics, bmp.getHeight() / 2)));
            surfaceLayout.addView(fullscreenButton);

        }
        final MarginLayoutParams params = (MarginLayoutParams) fullscreenButton.getLayoutParams();
        final LayoutParams grayBarParams = grayBar.getLayoutParams();
        final Bitmap bitmap = ((BitmapDrawable) fullscreenButton.getDrawable()).getBitmap();
        // The position uses the bitmap on screen, so it follows the icon swapped in by
        // toggleFullscreen. Example: bar width 1080, bitmap 60 by 60, height 608, bar 80 give left
        // 990 and top 538.
        params.setMargins((int) (grayBarParams.width - bitmap.getWidth() * 1.5),
                height - grayBarParams.height / 2 - bitmap.getHeight() / 2, 0, 0);
        fullscreenButton.setLayoutParams(params);
    }

    /**
     * Creates the volume button once with bitmap 31, the one toggleVolume shows when the volume is
     * 0, which matches the initial volume.
     */
    private void layoutVolumeButton(int width, int height) {
        if (volumeButton == null) {
            volumeButton = new ImageButton(context);
            volumeButton.setBackgroundColor(Color.TRANSPARENT);
            Bitmap bmp = ResourceBitmapLoader.getInstance(context).getBitmap(31);
            volumeButtonWidth = bmp.getWidth() / 2;
            volumeButton.setImageBitmap(ImageUtil.createResizedBitmap(bmp,
                    ImageUtil.pixelToDip(displayMetrics, volumeButtonWidth),
                    ImageUtil.pixelToDip(displayMetrics, bmp.getHeight() / 2)));
            surfaceLayout.addView(volumeButton);

        }

        final MarginLayoutParams params = (MarginLayoutParams) volumeButton.getLayoutParams();
        final LayoutParams grayBarParams = grayBar.getLayoutParams();
        final Bitmap bitmap = ((BitmapDrawable) volumeButton.getDrawable()).getBitmap();
        // Left edge of the area, centered vertically within the gray bar like the fullscreen
        // button.
        params.setMargins(0, height - grayBarParams.height / 2 - bitmap.getHeight() / 2, 0, 0);
        volumeButton.setLayoutParams(params);
    }

    /**
     * The bar is 2 pixels high, a little below the gray bar's middle, and horizontally centered.
     * Its width leaves room for the two buttons.
     */
    private void layoutSeekBar(int width, int height) {
        int seekBarWidth = (int) (width * 0.7f);
        if (seekBar == null) {
            seekBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            surfaceLayout.addView(seekBar);
        }

        // layoutOverlays creates both buttons before this call, so the 70 percent fallback applies
        // only when a half bitmap width is 0.
        if (fullscreenButtonWidth != 0 && volumeButtonWidth != 0) {
            // Example with both half-widths 40 and density 2.0: 1.5 * 80 * 2 = 240 pixels are
            // removed, so a 1080 area gets an 840-pixel bar.
            seekBarWidth = (int) (width - (fullscreenButtonWidth + volumeButtonWidth + (fullscreenButtonWidth + volumeButtonWidth) * 0.5)
                    * displayMetrics.density);
        }

        LayoutParams params = seekBar.getLayoutParams();
        params.width = seekBarWidth;
        params.height = 2;
        seekBar.setLayoutParams(params);

        MarginLayoutParams mparams = (MarginLayoutParams) seekBar.getLayoutParams();
        // Centered: an 840 bar in a 1080 area gets a left margin of 120.
        mparams.setMargins((width - seekBarWidth) / 2, height
                - grayBar.getLayoutParams().height / 2 + 1, 0, 0);
        seekBar.setLayoutParams(mparams);

    }

    /**
     * Creates the play icon once, 64 dp wide and 0.93 as tall, and centers it in the given area.
     * Example at density 2.0: 128 by 119.
     */
    private void layoutPlayIcon(int width, int height) {
        final int intrinsicWidth = (int) (64.0f * displayMetrics.density);
        final int intrinsicHeight = (int) (intrinsicWidth * 0.93);
        if (playIcon == null) {
            playIcon = new ImageView(context);
            final Bitmap playImage = ResourceBitmapLoader.getInstance(context).getBitmap(20);
            playIcon.setImageBitmap(ImageUtil.createResizedBitmap(playImage, intrinsicWidth,
                    intrinsicHeight));

            surfaceLayout.addView(playIcon);
        }

        MarginLayoutParams params = (MarginLayoutParams) playIcon.getLayoutParams();
        params.setMargins(width / 2 - intrinsicWidth / 2, height / 2 - intrinsicHeight / 2, 0, 0);
        playIcon.setLayoutParams(params);
    }

    /**
     * Flips between silence and full volume and swaps the button image to match; it does nothing
     * after release or before the button exists.
     */
    private void toggleVolume() {
        if (mediaPlayer == null || volumeButton == null) {
            return;
        }

        Bitmap bmp = null;
        if (volume == 0.0f) {
            volume = 1.0f;
            bmp = ResourceBitmapLoader.getInstance(context).getBitmap(32);
        } else {
            volume = 0.0f;
            bmp = ResourceBitmapLoader.getInstance(context).getBitmap(31);
        }

        volumeButton.setImageBitmap(ImageUtil.createResizedBitmap(bmp,
                ImageUtil.pixelToDip(displayMetrics, bmp.getWidth() / 2),
                ImageUtil.pixelToDip(displayMetrics, bmp.getHeight() / 2)));

        mediaPlayer.setVolume(volume, volume);
    }

    /**
     * Configures the player for the current Surface and URL and starts asynchronous preparation.
     * On the first call loadingBar is still null, and the new spinner shows on its own once
     * layoutLoading adds it.
     */
    private void preparePlayer() {
        try {
            if (loadingBar != null) {
                loadingBar.setVisibility(View.VISIBLE);
            }
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            // reset returns a reused player to the idle state, where setDataSource is allowed
            // again.
            mediaPlayer.reset();
            mediaPlayer.setSurface(surface);
            mediaPlayer.setLooping(false);
            mediaPlayer.setDataSource(videoUrl);
            // The prepared listener marks the player ready and tries to start; playback begins
            // only if the slide-in has ended and the fragment is not paused.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    startPlayback();
                }
            });
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Applies the current volume, so a fresh preparation keeps the mute state chosen on
            // the button.
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // A data source failure reaches errorHandler, which shows the dialog whose button
            // closes the fragment.
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("video_err_message", e.getMessage());
            msg.setData(bundle);
            errorHandler.sendMessage(msg);
        }
    }

    /**
     * Builds the alert from string resources looked up by name in the host package; its only
     * button closes the fragment, which also sends the stop report.
     */
    private void showErrorDialog() {
        final Resources resources = getResources();
        final int alertTitleId = resources.getIdentifier("jp_synotia_sdk_video_err_title", "string",
                context.getPackageName());
        final int alertMessageId = resources.getIdentifier("jp_synotia_sdk_video_err_message", "string",
                context.getPackageName());
        final int buttonTitleId = resources.getIdentifier("jp_synotia_sdk_video_err_ok_button",
                "string", context.getPackageName());

        new AlertDialog.Builder(context).setTitle(alertTitleId).setMessage(alertMessageId)
                .setPositiveButton(buttonTitleId, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        close();
                    }
                }).show();
    }

    /**
     * Turns the game orientation code into a requested screen orientation and applies it to the
     * activity. Codes 0 to 3 are fixed, 4 to 6 lock the current rotation, and other codes follow
     * the current configuration.
     */
    private void applyOrientation(int gameOrientation) {

        // unknown values are passed through unless the current configuration decides
        int requestedOrientation = gameOrientation;

        switch (gameOrientation) {
            case 0: // portrait
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case 1: // landscape
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case 2:// reversePortrait
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case 3:// reverseLandscape
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            // 4, 5 and 6 behave the same: the screen is locked at its present rotation.
            case 4:
                requestedOrientation = currentScreenOrientation();
                break;
            case 5:
                requestedOrientation = currentScreenOrientation();
                break;
            case 6:
                requestedOrientation = currentScreenOrientation();
                break;
            default:
                switch (configuration.orientation) {
                    case Configuration.ORIENTATION_LANDSCAPE:
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case Configuration.ORIENTATION_PORTRAIT:
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    default:
                        break;
                }
                break;
        }
        getActivity().setRequestedOrientation(requestedOrientation);
    }

    /**
     * Maps the display rotation to an orientation constant; ROTATION_0 and any unexpected value
     * give portrait.
     */
    private int currentScreenOrientation() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case Surface.ROTATION_180: // upside down
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case Surface.ROTATION_270:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case Surface.ROTATION_0:
            default:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Returning false leaves info events unhandled.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    /**
     * Every player error reaches errorHandler with its what and extra codes, so the dialog appears
     * and its button closes as a stop.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("video_err_message", "what:" + what + " extra:" + extra);
        message.setData(bundle);
        errorHandler.sendMessage(message);
        // The error is handled here, so MediaPlayer does not also call onCompletion: a video that
        // failed midway is reported as stopped, not watched.
        return true;
    }
}
