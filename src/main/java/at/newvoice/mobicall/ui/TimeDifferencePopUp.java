/*
 * Warns that the device clock differs from the server clock and offers to open the system date
 * settings. onCreate takes the larger of the master and supervisor offsets. init then fills the
 * texts and buttons and starts a worker thread that posts refreshTime to the UI thread once per
 * second until onDestroy clears the run flag. Both clocks are shown in GMT: the device's own time,
 * and that time minus the offset as the server's time.
 */
package at.newvoice.mobicall.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.ui.base.OrientedActivity;

import ch.newvoice.mobicall.log.L;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class TimeDifferencePopUp extends OrientedActivity {
	/**
	 * Per instance, so each popup stops only its own one-second refresh loop.
	 */
	private volatile boolean RUN_TIMER_THREAD = true;

	private TextView m_tvDeviceTimeCnt; 
	private TextView m_tvServerTimeCnt;
	/**
	 * Milliseconds by which the device is ahead of the server; refreshTime subtracts it from the
	 * device time.
	 */
	private long mTimeOffset = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Disable window title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTitle(getString(R.string.app_title)); 
        
		setContentView(R.layout.timeoffset_popup_dialog);
		
	    // Dim background so popup has focus
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.65f;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		// Below API 26 the window type is set to TYPE_TOAST, a system overlay type; from API 26 on
		// the default type is kept.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
		}

		// The offset of larger size, with its sign, in milliseconds, e.g. -5000 and 3000 give -5000.
		long master = MobiService.MASTER_SERVER_SETTINGS.getTimeOffset(), supervisor = MobiService.SUPERVISOR_SERVER_SETTINGS.getTimeOffset();
		mTimeOffset = Math.abs(master) >= Math.abs(supervisor) ? master : supervisor;
		init();
	}
	
	@Override
	protected void onDestroy() {
		// The refresh thread checks the flag once per loop, so it stops within about one second
		// after the activity is destroyed.
		RUN_TIMER_THREAD = false;
		super.onDestroy();
	}
	
	private void init() {
		TextView message = findViewById(R.id.popup_message),
		date = findViewById(R.id.popup_new_message_date),
		tv_title = findViewById(R.id.popup_title),
		tv_new_Msg = findViewById(R.id.popup_new_message),
		tvTimezone = findViewById(R.id.popup_device_time_timezone);
		
		m_tvDeviceTimeCnt = findViewById(R.id.popup_device_time_cnt);
		m_tvServerTimeCnt = findViewById(R.id.popup_server_time_cnt);
		
		// The size in whole seconds. The server's time comes in whole seconds cut down, which adds 0 to
		// 999 ms to the offset, so it is floored: -119300 ms and 120300 ms both show as 120.
		message.setText(getString(R.string.time_offset_message) + " " + Math.abs(Math.floorDiv(mTimeOffset, 1000L)) + " " + getString(R.string.time_offset_seconds));

		tv_title.setText(getString(R.string.time_offset_review_settings));
		// The date line is set once, at creation; the timer refreshes only the two clock lines.
		date.setText(new Date().toString());
		
		// message icon
		ImageView icon = findViewById(R.id.message_icon);
		icon.setBackgroundResource(R.drawable.alert);
		tv_new_Msg.setText(getString(R.string.time_offset_act_title));
		
		refreshTime();
		
		// Set time-zone
		tvTimezone.append(TimeZone.getDefault().getID() + "");
		
		// OK Button
		Button ok = findViewById(R.id.popup_btn_accept);
		ok.setText(getString(R.string.popup_btn_accept));
		ok.setOnClickListener(view -> {
			L.d("MCALL", "User wants to check the time settings on the device");
			// Opens the system date and time settings and closes this popup.
			startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
			finish();
		});
		
		// NO Button
		Button no = findViewById(R.id.popup_btn_reject);
		no.setText(getString(R.string.popup_btn_reject));
		no.setOnClickListener(view -> {
			L.d("MCALL", "User wants to keep its current time settings");
			finish();
		});
		
		// Timer; the flag is cleared by onDestroy()
		RUN_TIMER_THREAD = true;
		Thread th = new Thread() {
			public void run() {
				while(RUN_TIMER_THREAD) {
					// Views may only be touched on the UI thread, so the worker posts each refresh
					// there instead of calling it directly.
					runOnUiThread(() -> refreshTime());
					try {
						// An interrupt is only logged and the loop goes on; the flag alone ends
						// it.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
		};
		
		th.start();
	}

	/**
	 * Example: with a 5000 ms offset and a device time of 12:00:10 GMT, the server line shows
	 * 12:00:05 GMT. The fixed GMT zone keeps both lines independent of the device's zone, which
	 * init shows separately.
	 */
	private void refreshTime() {
		long deviceTime = System.currentTimeMillis(),
		serverTime = System.currentTimeMillis() - mTimeOffset;
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");

		sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
		m_tvDeviceTimeCnt.setText(sdf.format(new Date(deviceTime)) + " GMT");
		m_tvServerTimeCnt.setText(sdf.format(new Date(serverTime)) + " GMT");
	}
}
