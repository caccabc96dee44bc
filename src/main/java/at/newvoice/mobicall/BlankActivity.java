/*
 * Opens an empty window with no dimming that turns the screen on and shows over the lock screen. A
 * timer then closes it about one second after each resume.
 */
package at.newvoice.mobicall;

import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;
import android.view.WindowManager;

public class BlankActivity extends OrientedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_blank);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND); 
        // With dimAmount at 0, the content behind stays fully visible even though FLAG_DIM_BEHIND
        // is set.
        getWindow().getAttributes().dimAmount = 0f;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The timer runs 1000 ms with 500 ms ticks. onTick does nothing, so only onFinish matters.
		// A new timer starts on every resume.
		new CountDownTimer(1000, 500) {
			
			@Override
			public void onTick(long millisUntilFinished) {	}
			
			@Override
			public void onFinish() {
				finish();
			}
		}.start();
	}
}
