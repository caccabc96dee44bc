/*
 * Collects what is needed to place a call: a typed number, VoIP or GSM routing, an optional
 * calling card and optional video. The toggle's listener and enableVoIPToggle both write
 * m_bDialVoIP, which getDialVoIP returns, so whichever of the two ran last decides the route. The
 * keyboard is requested at construction.
 */
package at.newvoice.mobicall.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ToggleButton;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;

public class LaunchCallDialog extends ADialog {

	private EditText m_etNumber;
	private boolean m_bDialVoIP;
	private ToggleButton m_tbVoIPGSM;
	private Button m_butContacts;
	private CheckBox m_cbCallingCard;
	private CheckBox m_cbEnableVideo;
	private boolean m_bHasFrontcamera;

	public LaunchCallDialog(Context context) {
		super(context);
		resetLayoutView();
		includeLayout(R.layout.dialog_include_launchcall);

        m_etNumber = findViewById(R.id.dialog_call_et_number);
        m_butContacts = findViewById(R.id.dialog_btn_contacts);

        m_tbVoIPGSM = findViewById(R.id.toggleVoIPGSM);
        m_tbVoIPGSM.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Compares the toggle's displayed label, which ToggleButton switches between its
                // on and off texts on each click before this listener runs. Any label other than
                // "VoIP" selects GSM and the call icon.
                if (m_tbVoIPGSM.getText().equals("VoIP")) {
                    m_bDialVoIP = true;
                    setIcon(R.drawable.web_small);
                } else { // GSM
                    m_bDialVoIP = false;
                    setIcon(R.drawable.call_small);
                }
            }
        });

        m_cbCallingCard = findViewById(R.id.useCallingCard);
        final SharedPreferences preferences = NApplication.getApplicationSharedPreferences();
        String callingCardNumber = preferences.getString("ccCallingCardNumber", "");
        // The checkbox is made visible only when a calling card number is stored; an empty or
        // missing preference leaves the layout's own visibility.
        if (callingCardNumber.length() > 0) m_cbCallingCard.setVisibility(View.VISIBLE);

        m_cbEnableVideo = findViewById(R.id.sendVideo);

		showKeyBoard();
	}

	public void setContactsListener(View.OnClickListener listener) {
		m_butContacts.setOnClickListener(listener);
	}

	public String getNumber() {
		return m_etNumber.getText().toString();
	}

	/**
	 * Showing the toggle also selects VoIP and hiding it selects GSM. Neither changes the toggle's
	 * checked state or the icon.
	 */
	public void enableVoIPToggle(boolean bShow) {
		m_bDialVoIP = bShow;
		if (bShow) {
			m_tbVoIPGSM.setVisibility(View.VISIBLE);
		} else {
            m_tbVoIPGSM.setVisibility(View.GONE);
        }
	}

	public boolean getDialVoIP() {
		return m_bDialVoIP;
	}

	public boolean useCallingCard() {
		return m_cbCallingCard.isChecked();
	}

	/**
	 * Without a front camera the video box is unchecked and hidden, so useVideo returns false.
	 */
	public void setFrontCameraAvailable(boolean bAvail) {
		m_bHasFrontcamera = bAvail;
		if (!m_bHasFrontcamera) {
			m_cbEnableVideo.setChecked(false);
			m_cbEnableVideo.setVisibility(View.GONE);
		}
	}

	public boolean useVideo() {
		return m_cbEnableVideo.isChecked();
	}
}
