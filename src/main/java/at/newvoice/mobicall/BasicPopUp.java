/*
 * Shows a dimmed, dialog-style screen that turns the screen on and appears over the lock screen.
 * Its three texts come from string resource ids in the launching intent's extras. Each button
 * broadcasts an action string, reports PRESSED_YES or PRESSED_NO to an optional ResultReceiver
 * from the extras, and then closes the activity. While the screen is open, a PopUpReceiver that
 * holds this activity listens for MANDOWN_RECOVERED and MANDOWN_NO_RESPONSE. updateFields swaps
 * the texts and rewires both buttons to handlers that only broadcast.
 */
package at.newvoice.mobicall;

import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ch.newvoice.mobicall.util.StringUtils;
import ch.newvoice.mobicall.util.Utils;

import java.util.Date;

public class BasicPopUp extends OrientedActivity {

	/**
	 * Intent extra keys. MESSAGE, TITLE and ACTIVITY_TITLE hold string resource ids read with
	 * getInt, and RESULT_RECEIVER holds the optional ResultReceiver.
	 */
	public static final String MESSAGE = "POPUP_MESSAGE";
	public static final String TITLE = "POPUP_TITLE";
	public static final String ACTIVITY_TITLE = "POPUP_ACTIVITY_TITLE";
	public static final String RESULT_RECEIVER = "RESULT_RECEIVER";
	
	/**
	 * Result codes sent to the ResultReceiver; the bundle sent with either code is always null.
	 */
	public static final int PRESSED_YES = 0;
	public static final int PRESSED_NO = 1;
	
	private TextView m_msg;
	private TextView m_date;
	private TextView m_title;
	private TextView m_activityTitle;
	private Button m_btnNO;
	private Button m_btnOK;
	private TextView m_msgTimeValid;
	private ImageView m_msgIcon;
	/**
	 * Created together with the activity, so onDestroy unregisters the same instance that init
	 * registered.
	 */
	private PopUpReceiver mdownReceiver = new PopUpReceiver();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		this.setTitle(this.getString(R.string.app_title));
		setContentView(R.layout.basic_popup_dialog);
		// the below will create a dim effect:
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND); 
        getWindow().getAttributes().dimAmount = 0.65f;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // The window type is changed to TYPE_TOAST only on releases below API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        }
		init();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mdownReceiver);
		super.onDestroy();
	}

	private void init() {
		m_msg = (TextView) findViewById(R.id.popup_message);
		m_date = (TextView) findViewById(R.id.popup_new_message_date);
		m_title = (TextView) findViewById(R.id.popup_title);
		m_activityTitle = (TextView) findViewById(R.id.popup_new_message);
		// The extras must exist and carry valid resource ids under all three text keys. A missing
		// int reads as 0, which getString cannot resolve, and null extras throw here.
		Bundle extras = getIntent().getExtras();
		m_msg.setText(getString(extras.getInt(MESSAGE)));
		m_title.setText(getString(extras.getInt(TITLE)));
		m_date.setText(new Date().toString());
		// May be null, which is why both button handlers check it before sending.
		final ResultReceiver receiver = extras.getParcelable(RESULT_RECEIVER);

		m_msgIcon = (ImageView) findViewById(R.id.message_icon);
		m_msgIcon.setBackgroundResource(R.drawable.alert);
		m_activityTitle.setText(getString(extras.getInt(ACTIVITY_TITLE)));

		m_btnOK = (Button) findViewById(R.id.popup_btn_accept);
		m_btnOK.setText(getString(R.string.popup_btn_accept));
		m_btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.broadCastAction("MANDOWN_POPUP_SEND_NOW");
				if(receiver != null){
					receiver.send(PRESSED_YES, null);
				}
				finish();
			}
		});		

		m_btnNO = (Button) findViewById(R.id.popup_btn_reject);
		m_btnNO.setText(getString(R.string.popup_btn_reject));
		m_btnNO.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.broadCastAction("MANDOWN_POPUP_IS_OK");
				if(receiver != null){
					receiver.send(PRESSED_NO, null);
				}
				finish();
			}
		});		

		m_msgTimeValid = (TextView) findViewById(R.id.popup_valid_time);
		m_msgTimeValid.setText(StringUtils.timestampToString(0L));
		m_msgTimeValid.setVisibility(TextView.VISIBLE);
		
		// The receiver gets this activity before registration, so it can reach the popup when one
		// of the two actions arrives.
		mdownReceiver.setPopUpActivity(this);
        IntentFilter filter = new IntentFilter("MANDOWN_RECOVERED");
        filter.addAction("MANDOWN_NO_RESPONSE");
        registerReceiver(mdownReceiver, filter);
	}
	
	/**
	 * Must be called after init, because it uses the views init looked up. Accept then broadcasts
	 * MANDOWN_POPUP_SEND_RECOVER followed by MANDOWN_POPUP_IS_OK, and reject broadcasts only
	 * MANDOWN_POPUP_IS_OK. Neither button reports to the ResultReceiver any more.
	 */
	public void updateFields(int message, int title, int activityTitle){
		m_msg.setText(getString(message));
		m_title.setText(getString(title));
		m_activityTitle.setText(getString(activityTitle));
		m_btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.broadCastAction("MANDOWN_POPUP_SEND_RECOVER");
				Utils.broadCastAction("MANDOWN_POPUP_IS_OK");
				finish();
			}
		});		
				
		m_btnNO.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.broadCastAction("MANDOWN_POPUP_IS_OK");
				finish();
			}
		});	
	}
	
	/**
	 * Left empty so the back key does not dismiss the popup; the user has to pick a button.
	 */
	@Override
	public void onBackPressed() {
			
	}
}
