/*
 * Shows a full-screen window over the keyguard, with a slide control that closes it and two
 * buttons that launch an event when held. Pressing a button records its color and starts an
 * animation that fills the progress bar from 0 to 500 over the "uiLaunchDelay" preference in
 * seconds, vibrating meanwhile. If the animation runs to its end, launchEvent broadcasts
 * LOCKSCREEN_LAUNCH with the color as extra. Releasing early cancels it and clears the color, so
 * nothing is sent. Key presses are swallowed.
 */
package at.newvoice.mobicall.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.ui.base.OrientedActivity;

import ch.newvoice.mobicall.util.SlideButton;
import ch.newvoice.mobicall.util.Utils;

/**
 * This the lockscreen intended as a minimalistic need to know replacement of the default android locking screen.
 */
public class LockScreenActivity extends OrientedActivity {

    //Broadcast action and extra sent when an alarm button has been held long enough
    public static final String LOCKSCREEN_LAUNCH = "NV_LOCK_SCREEN_LAUNCH";
    public static final String LOCKSCREEN_LAUNCH_EXTRA = "NV_LOCK_SCREEN_LAUNCH_EXTRA";
    /**
     * These values are sent as LOCKSCREEN_LAUNCH_EXTRA and tell the receiver which button was
     * held.
     */
    public final static String LOCK_GREEN_BTN = "green";
    public final static String LOCK_RED_BTN = "red";

    private RelativeLayout mMainLayout = null;
    private ProgressBar mProgressBar = null;
    private ObjectAnimator mCircleAnimation = null;
    /**
     * Color of the button being held; null when none is held or after a launch, and that null is
     * what suppresses the broadcast after a cancel.
     */
    private String mRedOrGreen = null;
    /**
     * Created on a worker thread and read in onDestroy on the UI thread, hence volatile; stays
     * null if the activity is destroyed before that thread runs.
     */
    private volatile SharedPreferences.OnSharedPreferenceChangeListener mLaunchDelayListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTitle(getString(R.string.app_title));

        setContentView(R.layout.lockscreen_popup_dialog);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);

        getWindow().getDecorView().setSystemUiVisibility(8);

        final Vibrator vibratorService = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        mMainLayout = findViewById(R.id.lock_screen_main_layout);
        SlideButton swipeButton = findViewById(R.id.unlockButton);
        // Completing the slide finishes the activity, which is the unlock action.
        swipeButton.setSlideButtonListener(LockScreenActivity.this::finish);

        ImageButton imagebtnRed = findViewById(R.id.launch_alarm_button);
        ImageButton imagebtnGreen = findViewById(R.id.send_location_button);

        mProgressBar = findViewById(R.id.progressBar);
        // Animates the bar's progress property from 0 to 500; the duration set below decides how
        // long a button must be held.
        mCircleAnimation = ObjectAnimator.ofInt(mProgressBar, "progress", 0, 500);

        // Preferences are read on a worker thread; until it sets the duration, the animator keeps
        // its default.
        new Thread() {
            public void run() {
                SharedPreferences sp = NApplication.getApplicationSharedPreferences();
                mLaunchDelayListener = (sharedPreferences1, key) -> {
                    if (TextUtils.equals(key, "uiLaunchDelay")) {
                        // The delay is stored as a string of seconds, so "3" becomes 3000 ms; a
                        // change applies to the next hold.
                        mCircleAnimation.setDuration(Integer.parseInt(sharedPreferences1.getString(key, "3")) * 1000);
                    }
                };
                sp.registerOnSharedPreferenceChangeListener(mLaunchDelayListener);
                long def = Integer.parseInt(sp.getString("uiLaunchDelay", "3")) * 1000L;
                mCircleAnimation.setDuration(def);
            }
        }.start();

        mCircleAnimation.setInterpolator(new DecelerateInterpolator());

        configureButtonAnimation(imagebtnRed, LOCK_RED_BTN);

        configureButtonAnimation(imagebtnGreen, LOCK_GREEN_BTN);

        // Cancelling an ObjectAnimator calls onAnimationCancel and then onAnimationEnd, so the
        // cancel handler must clear mRedOrGreen first for onAnimationEnd to skip the broadcast.
        mCircleAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (vibratorService != null) {
                    // No initial delay, 100 ms on and 900 ms off, repeated from index 0: one short
                    // pulse per second until cancelled.
                    long[] pattern = {0, 100, 900};
                    vibratorService.vibrate(pattern, 0);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (vibratorService != null) {
                    vibratorService.cancel();
                    if (mRedOrGreen != null) {
                        // A longer 500 ms buzz confirms a completed hold; after a cancel the color
                        // is null and the buzz is skipped.
                        vibratorService.vibrate(500);
                    }
                }
                launchEvent();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                if (vibratorService != null) {
                    vibratorService.cancel();
                }
                mRedOrGreen = null;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        new Thread(LockScreenActivity.this::loadWallPaper).start();
    }

    /**
     * A live wallpaper has WallpaperInfo, so its thumbnail is used; otherwise the static wallpaper
     * drawable is used, and the view is touched only on the UI thread.
     */
    private void loadWallPaper() {
        Drawable wallpaperDrawable;
        PackageManager packageManager = getApplicationContext().getPackageManager();

        if (WallpaperManager.getInstance(LockScreenActivity.this).getWallpaperInfo() != null) {
            wallpaperDrawable = WallpaperManager.getInstance(LockScreenActivity.this).getWallpaperInfo().loadThumbnail(packageManager);
        } else {
            wallpaperDrawable = WallpaperManager.getInstance(LockScreenActivity.this).getDrawable();
        }
        runOnUiThread(() -> mMainLayout.setBackground(wallpaperDrawable));
    }

    public void configureButtonAnimation(ImageButton button, final String color) {
        // ACTION_DOWN starts the hold and ACTION_UP cancels it; returning false leaves the event
        // to the button's own handling.
        button.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mRedOrGreen = color;
                mCircleAnimation.start();
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mCircleAnimation.cancel();
            }
            return false;
        });
    }

    @Override
    protected void onDestroy() {
        // Null means the worker thread never registered a listener, so there is nothing to remove.
        if (mLaunchDelayListener != null) {
            NApplication.getApplicationSharedPreferences().unregisterOnSharedPreferenceChangeListener(mLaunchDelayListener);
        }
        super.onDestroy();
    }

    private void launchEvent() {
        if (mRedOrGreen != null) {
            // The extra is passed as a key and value pair, with the held button's color as the
            // value.
            Utils.broadCastAction(LOCKSCREEN_LAUNCH, new String[]{LOCKSCREEN_LAUNCH_EXTRA, mRedOrGreen});
        }
        // Resets the bar so it does not stay filled after a launch or a short tap.
        mProgressBar.setProgress(0);
        mRedOrGreen = null;
    }

    /*
     * Swallow all key presses, including the physical back button
     * */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }
}
