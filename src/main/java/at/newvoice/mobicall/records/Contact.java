/*
 * Serializable contact with a name, a SIP number, a GSM number and an online flag. The flag also
 * picks the drawable shown for the contact.
 */
package at.newvoice.mobicall.records;

import at.newvoice.mobicall.R;

import java.io.Serializable;

public class Contact implements Serializable {

	private static final long serialVersionUID = 1L;

	private String m_Name;
	private String m_SIPNumber;
	private String m_GSMNumber;
	/**
	 * Starts offline; setOnlineStatus is the only way to change it.
	 */
	private boolean m_bOnline = false;
	
	public Contact(String name, String SIPNumber, String GSMNumber)	{
		m_Name = name;
		m_SIPNumber = SIPNumber;
		m_GSMNumber = GSMNumber;
	}
	
	public String getName() {
		return m_Name;
	}

	public String getSIPNumber() {
		return m_SIPNumber;
	}

	public String getGSMNumber() {
		return m_GSMNumber;
	}
	
	public boolean isOnline() {
		return m_bOnline;
	}

	public void setOnlineStatus(boolean online) {
		m_bOnline = online;
	}
	
	public int getDrawable() {
		return m_bOnline ? R.drawable.user_online : R.drawable.user_offline;
	}
}
