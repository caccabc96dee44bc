/*
 * Shows a dimmed, full-screen popup that can turn the screen on and appear over the lock screen,
 * filled with the man_down_battery_warning texts, an alert icon and the current time. Accepting
 * only closes the popup. Rejecting writes false to the useManDown preference and then closes it.
 * All texts go into the shared basic_popup_dialog layout, looked up by view id in init.
 */
package at.newvoice.mobicall.ui;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.ui.base.OrientedActivity;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.StringUtils;

import java.util.Date;

public class BatteryWarningPopUp extends OrientedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView; the platform throws if a
        // feature is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTitle(getString(R.string.app_title));
        setContentView(R.layout.basic_popup_dialog);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // A dim amount of 1 fully darkens everything behind the popup; it takes effect together
        // with FLAG_DIM_BEHIND set above.
        getWindow().getAttributes().dimAmount = 1f;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // Only below API 26 is the window given the toast type, since that type is restricted for
        // apps from API 26 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        }

        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void init() {
        final TextView messageTextView = (TextView)findViewById(R.id.popup_message);
        final TextView timestampTextView = (TextView)findViewById(R.id.popup_new_message_date);
        final TextView titleTextView = (TextView)findViewById(R.id.popup_title);
        final TextView newItem = (TextView)findViewById(R.id.popup_new_message);

        messageTextView.setText(getString(R.string.man_down_battery_warning_message));
        titleTextView.setText(getString(R.string.man_down_battery_warning_title));
        // The timestamp is the moment init runs, formatted by Date.toString.
        timestampTextView.setText(new Date().toString());

        ImageView icon = (ImageView) findViewById(R.id.message_icon);
        icon.setBackgroundResource(R.drawable.alert);

        newItem.setText(getString(R.string.man_down_battery_warning_act_title));

        Button btnAccept = (Button)findViewById(R.id.popup_btn_accept);
        btnAccept.setText(getString(R.string.popup_btn_accept));
        // Accepting leaves every setting as it is and just closes the popup.
        btnAccept.setOnClickListener((v -> {
                L.d("MCALL", "User has accepted to maintain the wake lock");
                finish();
        }));

        Button btnReject = (Button)findViewById(R.id.popup_btn_reject);
        btnReject.setText(getString(R.string.popup_btn_reject));
        btnReject.setOnClickListener((v -> {
            L.d("MCALL", "User has rejected to maintain the wake lock");
            // Rejecting turns off the useManDown flag in the app-wide preferences. apply writes
            // asynchronously, so finish does not wait for the write to finish.
            final SharedPreferences prefs = NApplication.getApplicationSharedPreferences();
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("useManDown", false);
            editor.apply();
            finish();
        }));

        // popup_valid_time is made visible here, with the text timestampToString returns for zero.
        TextView validTime = (TextView)findViewById(R.id.popup_valid_time);
        validTime.setText(StringUtils.timestampToString(0L));
        validTime.setVisibility(View.VISIBLE);
    }



}
