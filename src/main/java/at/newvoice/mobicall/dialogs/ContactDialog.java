/*
 * Collects a contact's name, SIP number and GSM number and checks them before they are added. The
 * getters return the raw field text. isValid requires all three fields to be non-empty and then
 * rejects a SIP or GSM number that is already in the application's contact list.
 */
package at.newvoice.mobicall.dialogs;

import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;

public class ContactDialog extends ADialog {

	private EditText	m_eName;
	private EditText	m_eSIPNum;
	private EditText	m_eGSMNum;
	
	public ContactDialog(Context context) {
		super(context);
		
		resetLayoutView();
		includeLayout(R.layout.dialog_include_contact);

		m_eName = (EditText)findViewById(R.id.dialog_contact_name_edit);
		m_eSIPNum = (EditText)findViewById(R.id.dialog_contact_sip_phone_edit);
		m_eGSMNum = (EditText)findViewById(R.id.dialog_contact_gsm_phone_edit);
	}

	public String getName() {
		return m_eName.getText().toString();
	}
	
	public String getSIPNumber() {
		return m_eSIPNum.getText().toString();
	}
	
	public String getGSMNumber() {
		return m_eGSMNum.getText().toString();
	}
	
	/**
	 * Shows a toast for the first failing check, testing SIP before GSM, so only one message
	 * appears per call. Blank input gets the general error without any duplicate lookups.
	 */
	public boolean isValid() {
		if (this.m_eName.getText().toString().length() != 0 && this.m_eSIPNum.getText().toString().length() != 0 &&
				this.m_eGSMNum.getText().toString().length() != 0) {
			
			if (NApplication.getContactList().isDuplicatedSIPExtension(getSIPNumber())) {
				Toast.makeText(m_context, R.string.dialog_contact_add_error_sip, Toast.LENGTH_LONG).show();
				return false;
			}
			else if (NApplication.getContactList().isDuplicatedGSMExtension(getGSMNumber())) {
				Toast.makeText(m_context, R.string.dialog_contact_add_error_gsm, Toast.LENGTH_LONG).show();
				return false;
			}
			
			return true;
		}
		
		Toast.makeText(m_context, R.string.dialog_contact_add_error, Toast.LENGTH_LONG).show();
		return false;
	}
	
}
