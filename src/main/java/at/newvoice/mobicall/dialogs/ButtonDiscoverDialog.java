/*
 * Teaches the app a hardware key: the user presses it, types a name, then presses the same key
 * again to save it in the application's button settings. onKeyDown works as a small state machine
 * keyed on m_lastButton, where -1 means no key is pending. A camera key press instead records,
 * once, in the preferences that the device has a camera button.
 */
package at.newvoice.mobicall.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.settings.CustomButtonSettings;

public class ButtonDiscoverDialog extends ADialog {
	
	private EditText m_buttonNameText;
	private Context m_Context;
	/**
	 * Key code waiting for confirmation, or -1 when none is pending. It is reset after a
	 * successful store, after a mismatch, and when an already configured key is pressed.
	 */
	private int m_lastButton = -1;
	/**
	 * Static, so it is read once when the class loads and shared by every instance.
	 */
	private static CustomButtonSettings mButSettings = NApplication.getApplicationButtonSettings();
	
	public ButtonDiscoverDialog(Context context) {
		super(context);
		m_Context = context;
		init();
	}
	
	public ButtonDiscoverDialog(Context context, int theme) {
		super(context, theme);
		m_Context = context;
		init();
	}
	
	public ButtonDiscoverDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		m_Context = context;
		init();
	}
	
	
	private void init() {
		resetLayoutView();
		includeLayout(R.layout.dialog_include_button_discovery);
		
		m_tvMessage = (TextView)findViewById(R.id.dialog_keydiscover_msg);
		m_buttonNameText = (EditText)findViewById(R.id.dialog_keyname_value);
		m_buttonNameText.setVisibility(View.GONE);
		setTitle(m_Context.getString(R.string.settings_discover_button_title));
		setMessage(m_Context.getString(R.string.settings_press_any_button));
		setType(Type.question);
		setIcon(R.drawable.calculator);		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		L.d("MCALL", "Discovered -> " + keyCode);
		
		// discover camera button
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			// The flag is written only the first time, so the note is appended just once, across
			// presses and across dialogs.
			if (!NApplication.getApplicationSharedPreferences().getBoolean("nv_settings_hasCameraButton", false)) {
				appendMessage("\n" + m_Context.getString(R.string.dialog_discover_camera_but));
				final SharedPreferences.Editor edit = NApplication.getApplicationSharedPreferences().edit();
				edit.putBoolean("nv_settings_hasCameraButton", true);
				edit.apply();
			}
			return true;
		}
		// keys we dont care about
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || 
				 keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || 
				 keyCode == KeyEvent.KEYCODE_BACK ||
				 keyCode == KeyEvent.KEYCODE_MENU) {
			// Volume, back and menu keep the base class handling instead of being treated as
			// candidate buttons.
			return super.onKeyDown(keyCode, event);
		}
		
		// if button is already configured we go no further
		else if (mButSettings.isConfigured(keyCode)) {
			setMessage(m_Context.getString(R.string.settings_button_configured_as) + " " 
					+ mButSettings.getButtonNamebyKeyCode(keyCode));
			m_lastButton = -1;
			// The button reads cancel while nothing has been saved; it reads OK again only after a
			// successful store.
			m_btnOk.setText(R.string.dialog_btn_cancle);
		}
		
		// if this is the first key press
		else if (m_lastButton < 0) {
			setMessage(m_Context.getString(R.string.settings_button_detected));
			m_buttonNameText.setVisibility(View.VISIBLE);
			m_lastButton = keyCode;
			m_btnOk.setText(R.string.dialog_btn_cancle);
		}
		
		// button name must not be blank
		else if (m_buttonNameText.getText().toString().equals("")) {
			setMessage(m_Context.getString(R.string.settings_button_unnamed));
		}
		
		// ok, store the button
		else if (keyCode == m_lastButton){
			String buttonName = m_buttonNameText.getText().toString();
			m_lastButton = -1;
			m_buttonNameText.setVisibility(View.GONE);
			setMessage(buttonName + " " + m_Context.getString(R.string.settings_button_success));
			mButSettings.setNewKey(keyCode, buttonName, "NA");
			m_btnOk.setText(R.string.dialog_btn_ok);
		}
		
		// not matching buttons
		else {
			m_lastButton = -1;
			m_buttonNameText.setVisibility(View.GONE);
			setMessage(m_Context.getString(R.string.settings_button_failed));
		}
		return true;
	}
}
