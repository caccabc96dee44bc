/*
 * Shows a fully dimmed, full-screen warning over the lock screen, using fixed battery-warning
 * texts from resources. Accept only logs and closes. Reject also stores false under "useManDown"
 * in the application's shared preferences before closing. It uses the same layout as BasicPopUp,
 * but it reads no intent extras and registers no broadcast receiver.
 */
package at.newvoice.mobicall;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ch.newvoice.mobicall.log.Log;
import ch.newvoice.mobicall.util.StringUtils;
import ch.newvoice.mobicall.util.Utils;

import java.util.Date;

public class BatteryWarningPopUp extends OrientedActivity {
	
	private TextView m_msg;
	private TextView m_date;
	private TextView m_title;
	private TextView m_activityTitle;
	private Button m_btnNO;
	private Button m_btnOK;
	private TextView m_msgTimeValid;
	private ImageView m_msgIcon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		this.setTitle(this.getString(R.string.app_title));
		setContentView(R.layout.basic_popup_dialog);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND); 
        // A value of 1.0f blacks out everything behind the window, where BasicPopUp uses 0.65f.
        getWindow().getAttributes().dimAmount = 1.0f;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        }

		init();
	}

	/**
	 * Only calls super, because this screen registers nothing that would need releasing.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void init() {
		m_msg = (TextView) findViewById(R.id.popup_message);
		m_date = (TextView) findViewById(R.id.popup_new_message_date);
		m_title = (TextView) findViewById(R.id.popup_title);
		m_activityTitle = (TextView) findViewById(R.id.popup_new_message);
		// All texts are fixed resources, so launching this screen needs no extras.
		m_msg.setText(getString(R.string.man_down_battery_warning_message));
		m_title.setText(getString(R.string.man_down_battery_warning_title));
		m_date.setText(new Date().toString());

		m_msgIcon = (ImageView) findViewById(R.id.message_icon);
		m_msgIcon.setBackgroundResource(R.drawable.alert);
		m_activityTitle.setText(getString(R.string.man_down_battery_warning_act_title));

		m_btnOK = (Button) findViewById(R.id.popup_btn_accept);
		m_btnOK.setText(getString(R.string.popup_btn_accept));
		m_btnOK.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Accepting changes no setting, so the stored preference keeps its current value.
				Log.d("MCALL", "User has accepted to maintain the wake lock");
				finish();
			}
		});		

		m_btnNO = (Button) findViewById(R.id.popup_btn_reject);
		m_btnNO.setText(getString(R.string.popup_btn_reject));
		m_btnNO.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d("MCALL", "User has rejected to maintain the wake lock");
				// commit writes synchronously, so the preference is saved before finish runs. Only
				// the useManDown key is changed.
				SharedPreferences.Editor editor = NApplication.getApplicationSharedPreferences().edit();
		        editor.putBoolean("useManDown", false);
		        editor.commit();
				finish();
			}
		});

		m_msgTimeValid = (TextView) findViewById(R.id.popup_valid_time);
		// The valid-time field shows whatever StringUtils produces for timestamp 0, the same as in
		// BasicPopUp.
		m_msgTimeValid.setText(StringUtils.timestampToString(0L));
		m_msgTimeValid.setVisibility(TextView.VISIBLE);
	}
}
