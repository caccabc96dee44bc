/*
 * Stand-in for the wearable support library's ConfirmationActivity (not served): shows EXTRA_MESSAGE on a
 * green (success), red (failure) or blue (open on phone) screen for a second and closes.
 */
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class ConfirmationActivity extends Activity {
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_ANIMATION_TYPE = "animation_type";
    public static final int SUCCESS_ANIMATION = 1;
    public static final int OPEN_ON_PHONE_ANIMATION = 2;
    public static final int FAILURE_ANIMATION = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra(EXTRA_ANIMATION_TYPE, SUCCESS_ANIMATION);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(0xFFFFFFFF);
        text.setTextSize(18);
        text.setText(getIntent().getStringExtra(EXTRA_MESSAGE));
        text.setBackgroundColor(type == FAILURE_ANIMATION ? 0xFFC62828 : type == OPEN_ON_PHONE_ANIMATION ? 0xFF1565C0 : 0xFF2E7D32);
        setContentView(text);
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, 1000);
    }
}
