/*
 * Shows a full-screen window over the keyguard with a slide control that closes it and two
 * press-and-hold buttons. Holding a button runs a progress animation whose length comes from the
 * "uiLaunchDelay" preference in seconds. If the animation runs to its end, the activity broadcasts
 * LOCKSCREN_LAUNCH carrying that button's colour tag. Releasing the button cancels the animation,
 * which clears the tag so the end callback only resets the progress bar. A background thread
 * registers a preference listener that onDestroy removes, and a second thread loads the wallpaper
 * and posts it to the UI thread as the background.
 */
package at.newvoice.mobicall;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import ch.newvoice.mobicall.util.SlideButton;
import ch.newvoice.mobicall.util.SlideButtonListener;

public class LockScreenActivity extends OrientedActivity {

    /**
     * Broadcast action and extra key that launchEvent sends when a hold completes.
     */
    public static final String LOCKSCREN_LAUNCH = "NV_LOCK_SCREEN_LAUNCH";
    public static final String LOCKSCREN_LAUNCH_EXTRA = "NV_LOCK_SCREEN_LAUNCH_EXTRA";

    /**
     * Values placed in the broadcast extra to say which of the two buttons was held.
     */
    public static final String LOCK_RED_BTN = "red";
    public static final String LOCK_GREEN_BTN = "green";

    private RelativeLayout mMainLayout = null;
    private SlideButton mUnlockButton = null;
    private ImageButton mLaunchTaeRedBtn = null;
    private ImageButton mLaunchTaeGreenBtn = null;
    private ProgressBar mProgressBar = null;
    private ObjectAnimator mCircleAnimation = null;
    /**
     * Tag of the button being held. It is set on ACTION_DOWN and cleared by cancel or by
     * launchEvent, so the end callback can tell a completed hold from a released one.
     */
    private String mRedOrGreen = null;
    /**
     * Volatile because the background thread in onCreate assigns it and onDestroy reads it on the
     * UI thread; if that thread has not registered yet, onDestroy finds null and unregisters
     * nothing.
     */
    private volatile SharedPreferences.OnSharedPreferenceChangeListener mLaunchDelayListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setTitle(getString(R.string.app_title));
        this.setContentView(R.layout.lockscreen_popup_dialog);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // These two flags let the window appear above the keyguard and dismiss it.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        this.getWindow().getDecorView().setSystemUiVisibility(8);
        final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        mMainLayout = (RelativeLayout) findViewById(R.id.lock_screen_main_layout);
        mUnlockButton = (SlideButton) findViewById(R.id.unlockButton);
        mUnlockButton.setSlideButtonListener(new SlideButtonListener() {
            public void handleSlide() {
                LockScreenActivity.this.finish();
            }
        });
        mLaunchTaeRedBtn = (ImageButton) findViewById(R.id.launch_alarm_button);
        mLaunchTaeGreenBtn = (ImageButton) findViewById(R.id.send_location_button);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Drives setProgress on the bar from 0 to 500; with the DecelerateInterpolator the bar
        // fills fast at first, then slows.
        mCircleAnimation = ObjectAnimator.ofInt(mProgressBar, "progress", 0, 500);
        // Read the launch delay off the UI thread
        new Thread() {
            public void run() {
                SharedPreferences mPreferences = NApplication.getApplicationSharedPreferences();
                // The listener is stored in a field so onDestroy can unregister it, and so it
                // stays referenced while registered. It keeps the duration in step with the
                // preference, for example "5" becomes 5000 ms.
                mPreferences.registerOnSharedPreferenceChangeListener(mLaunchDelayListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                        if (key.equals("uiLaunchDelay"))
                            mCircleAnimation.setDuration(Integer.parseInt(sharedPreferences.getString(key, "3")) * 1000);
                    }
                });
                // With no stored value the default "3" gives 3 × 1000 = 3000 ms; a stored value
                // that is not an integer makes parseInt throw.
                int iTime = Integer.parseInt(mPreferences.getString("uiLaunchDelay", "3"));
                mCircleAnimation.setDuration(iTime * 1000);
            }
        }.start();
        mCircleAnimation.setInterpolator(new DecelerateInterpolator());
        this.configureButtonAnimation(mLaunchTaeRedBtn, LOCK_RED_BTN);
        this.configureButtonAnimation(mLaunchTaeGreenBtn, LOCK_GREEN_BTN);
        mCircleAnimation.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {
                if (v != null) {
                    // Repeat index 0 loops the whole pattern: no delay, vibrate 100 ms, pause 900
                    // ms. That gives one pulse per second until cancel() stops it.
                    long[] mVibratePattern = {0, 100, 900};
                    v.vibrate(mVibratePattern, 0);
                }
            }

            public void onAnimationRepeat(Animator animation) {
            }

            // ObjectAnimator.cancel() calls onAnimationCancel before onAnimationEnd, so after a
            // release the tag is already null here and only the progress is reset.
            public void onAnimationEnd(Animator animation) {
                if (v != null) {
                    v.cancel();
                    if (LockScreenActivity.this.mRedOrGreen != null) {
                        v.vibrate(500);
                    }
                }
                if (LockScreenActivity.this.mRedOrGreen != null) {
                    launchEvent();
                } else {
                    mProgressBar.setProgress(0);
                }
            }

            // Clearing the tag here is what stops the following onAnimationEnd from launching.
            public void onAnimationCancel(Animator animation) {
                if (v != null) {
                    v.cancel();
                }
                LockScreenActivity.this.mRedOrGreen = null;
            }
        });
        new Thread() {
            public void run() {
                loadWallPaper();
            }
        }.start();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void loadWallPaper() {
        PackageManager pckManager = getApplicationContext().getPackageManager();
        Drawable drw = null;
        // A live wallpaper has WallpaperInfo and supplies its thumbnail; otherwise the static
        // wallpaper drawable is used.
        if (WallpaperManager.getInstance(this).getWallpaperInfo() != null) {
            drw = WallpaperManager.getInstance(this).getWallpaperInfo().loadThumbnail(pckManager);
        } else {
            drw = WallpaperManager.getInstance(this).getDrawable();
        }
        // View.setBackground exists only from API 16, so on older versions the wallpaper is loaded
        // but not applied.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            final Drawable finalDrawable = drw;
            runOnUiThread(new Runnable() {
                public void run() {
                    mMainLayout.setBackground(finalDrawable);
                }
            });
        }
    }

    /**
     * On ACTION_DOWN it records the button's tag, then starts the shared animation; on ACTION_UP
     * it cancels it. Both buttons drive the one mCircleAnimation.
     */
    public void configureButtonAnimation(ImageButton btn, final String redOrGreen) {
        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    LockScreenActivity.this.mRedOrGreen = redOrGreen;
                    mCircleAnimation.start();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    mCircleAnimation.cancel();
                }
                // Returning false leaves the event unconsumed, so the ImageButton still gets its
                // own touch handling.
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate; skipped while the field is still null.
        if (mLaunchDelayListener != null) {
            NApplication.getApplicationSharedPreferences().unregisterOnSharedPreferenceChangeListener(mLaunchDelayListener);
        }
        super.onDestroy();
    }

    /**
     * Sends the held button's tag as the LOCKSCREN_LAUNCH_EXTRA value, then resets the bar and
     * clears the tag for the next hold.
     */
    private void launchEvent() {
        ch.newvoice.mobicall.util.Utils.broadCastAction(LOCKSCREN_LAUNCH, new String[]{LOCKSCREN_LAUNCH_EXTRA, mRedOrGreen});
        mProgressBar.setProgress(0);
        mRedOrGreen = null;
    }

    // Swallow all key presses while the lock screen is shown
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }
}
