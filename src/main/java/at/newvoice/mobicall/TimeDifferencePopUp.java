/*
 * Shows a dimmed full-screen pop-up warning that the device clock differs from the server clock,
 * with both clocks shown in GMT and updated once per second. onCreate picks the larger of the
 * master and supervisor offsets from MobiService's static settings. init wires the views and
 * buttons and starts a background thread that posts refreshTime to the UI thread until onDestroy
 * clears the volatile flag. OK opens the system date settings and closes the pop-up; NO just
 * closes it.
 */
package at.newvoice.mobicall;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ch.newvoice.mobicall.log.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class TimeDifferencePopUp extends OrientedActivity {

    private Button m_btnNO;
    private Button m_btnOK;
    private TextView m_tvDeviceTimeCnt;
    private TextView m_tvServerTimeCnt;
    private TextView m_tvTimeZone;
    private TextView m_title;
    private TextView m_activityTitle;
    private TextView m_date;
    private TextView m_msg;
    private ImageView m_msgIcon;
    /**
     * Volatile so the timer thread sees the false written by onDestroy. The loop then ends within
     * about one sleep interval.
     */
    private volatile boolean RUN_TIMER_THREAD = true;
    /**
     * Offset in milliseconds. refreshTime subtracts it from device time to get server time.
     */
    private long mTimeOffset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTitle(getString(R.string.app_title));
        setContentView(R.layout.timeoffset_popup_dialog);
        // Window flags dim what is behind the pop-up, turn the screen on, go fullscreen and show
        // over the lock screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().getAttributes().dimAmount = 0.65f;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // The TYPE_TOAST window type is applied only below Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        }

        // Use the larger of the master and supervisor offsets
        if (MobiService.MASTER_SERVER_SETTINGS.getTimeOffset() > MobiService.SUPERVISOR_SERVER_SETTINGS.getTimeOffset()) {
            // The comparison is signed. For example, master 5000 and supervisor -8000 give 5000,
            // even though the supervisor's skew is larger in size.
            mTimeOffset = MobiService.MASTER_SERVER_SETTINGS.getTimeOffset();
        } else {
            mTimeOffset = MobiService.SUPERVISOR_SERVER_SETTINGS.getTimeOffset();
        }

        init();
    }
    @Override
    protected void onDestroy()
    {
        RUN_TIMER_THREAD = false;
        super.onDestroy();
    }

    private void init() {

        m_msg = (TextView) findViewById(R.id.popup_message);
        m_date = (TextView) findViewById(R.id.popup_new_message_date);
        m_title = (TextView) findViewById(R.id.popup_title);
        m_activityTitle = (TextView) findViewById(R.id.popup_new_message);
        m_tvDeviceTimeCnt = (TextView) findViewById(R.id.popup_device_time_cnt);
        m_tvServerTimeCnt = (TextView) findViewById(R.id.popup_server_time_cnt);
        m_tvTimeZone = (TextView) findViewById(R.id.popup_device_time_timezone);
        // Integer division truncates: an offset of 5400 ms shows as 5 seconds, and -5400 ms shows
        // as -5.
        m_msg.setText(getString(R.string.time_offset_message) + " " + mTimeOffset / 1000 + " " + getString(R.string.time_offset_seconds));
        m_title.setText(getString(R.string.time_offset_review_settings));
        m_date.setText(new Date().toString());


        m_msgIcon = (ImageView) findViewById(R.id.message_icon);
        m_msgIcon.setBackgroundResource(R.drawable.alert);

        m_activityTitle.setText(getString(R.string.time_offset_act_title));
        // The first refresh runs immediately, so the time fields are filled before the timer
        // thread's first tick.
        refreshTime();
        // append adds the zone id after any text the layout already has in that view.
        m_tvTimeZone.append("" + TimeZone.getDefault().getID());

        // OK
        m_btnOK = (Button) findViewById(R.id.popup_btn_accept);
        m_btnOK.setText(getString(R.string.popup_btn_accept));
        m_btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("MCALL", "User wants to check the time settings on the device");
                // Finishes after launching the date settings so the pop-up does not stay behind
                // them.
                startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
                finish();
            }
        });


        // NO
        m_btnNO = (Button) findViewById(R.id.popup_btn_reject);
        m_btnNO.setText(getString(R.string.popup_btn_reject));
        m_btnNO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("MCALL", "User wants to keep its current time settings");
                finish();
            }
        });


        // Reset before starting, since each init call starts its own thread that runs until the
        // flag goes false.
        RUN_TIMER_THREAD = true;
        Thread timerThread = new Thread() {
            public void run() {
                while (RUN_TIMER_THREAD) {
                    // View updates must happen on the UI thread, so each tick posts refreshTime
                    // instead of calling it directly.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            refreshTime();
                        }
                    });
                    try {
                        // An interrupt is only printed; the loop keeps running until the flag is
                        // cleared.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }

        };

        timerThread.start();

    }

    private void refreshTime() {
        long deviceTime = System.currentTimeMillis();
        // Server time is device time minus the offset. With an offset of 5000 ms the server clock
        // is shown 5 seconds behind the device.
        long serverTime = System.currentTimeMillis() - mTimeOffset;
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
        // Both clocks are formatted in GMT, so only the offset separates them and not the device's
        // time zone.
        sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));

        m_tvDeviceTimeCnt.setText(sdf.format(new Date(deviceTime)) + " GMT");

        m_tvServerTimeCnt.setText(sdf.format(new Date(serverTime)) + " GMT");
    }

}
