/*
 * Shows an empty, undimmed window that can turn the screen on and appear over the lock screen,
 * then closes itself about one second after it is resumed.
 */
package at.newvoice.mobicall.ui;

import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;
import android.view.WindowManager;

import at.newvoice.mobicall.R;
import at.newvoice.mobicall.ui.base.OrientedActivity;

public class BlankActivity extends OrientedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_blank);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // A dim amount of 0 keeps the content behind fully visible even though FLAG_DIM_BEHIND is
        // set.
        getWindow().getAttributes().dimAmount = 0f;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // As in the other popups, the toast window type is applied only below API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Finish this activity after one second
        final CountDownTimer killYourself = new CountDownTimer(1000L, 500L) {
            @Override
            public void onTick(long l) {}

            @Override
            public void onFinish() {
                finish();
            }
        };
        killYourself.start();
    }
}
