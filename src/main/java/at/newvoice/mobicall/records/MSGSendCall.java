/*
 * Holds the four string values of one outgoing call request and turns two of them into a parameter
 * string. The no-argument constructor starts every field as an empty string, while the
 * four-argument one stores its arguments as given, nulls included.
 */
package at.newvoice.mobicall.records;

public class MSGSendCall
{
	private String m_deviceId;
	private String m_numberToCall;
	private String m_server;
	private String m_port;
	
	public MSGSendCall()
	{
		this.m_deviceId = "";
		this.m_numberToCall = "";
		this.m_server = "";
		this.m_port = "";
	}
	
	public MSGSendCall(String id, String number, String server, String port)
	{
		this.m_deviceId = id;
		this.m_numberToCall =number;
		this.m_server = server;
		this.m_port = port;
	}
	
	public String getDeviceId() {
		return m_deviceId;
	}

	public void setDeviceId(String m_deviceId) {
		this.m_deviceId = m_deviceId;
	}

	public String getNumberToCall() {
		return m_numberToCall;
	}

	public void setNumberToCall(String m_numberToCall) {
		this.m_numberToCall = m_numberToCall;
	}

	public String getServer() {
		return m_server;
	}

	public void setServer(String m_server) {
		this.m_server = m_server;
	}

	public String getPort() {
		return m_port;
	}

	public void setPort(String m_port) {
		this.m_port = m_port;
	}

	/**
	 * Server and port are left out, so with id "17" and number "0664" the result is
	 * "Number1=17&Number2=0664".
	 */
	public String getURLData()
	{
		return("Number1=" + m_deviceId + "&Number2=" + m_numberToCall);
	}

}
