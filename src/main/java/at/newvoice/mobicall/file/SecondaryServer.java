/*
 * Holds the connection settings of one server, which are read back through getters, plus a mutable
 * connected flag that selects a status icon. Every setting is fixed at construction, and only the
 * connected flag changes afterwards, through setConnected. The class is Serializable with a fixed
 * serialVersionUID, so its field set is part of its serialized form.
 */
package at.newvoice.mobicall.file;

import at.newvoice.mobilib.R;

import java.io.Serializable;

public class SecondaryServer implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String m_ClientID;
	private String m_ServName;
	private String m_host;
	private int m_Port;
	private String m_httpHost;
	private int m_httpPort;
	/**
	 * Stored as given; nothing in this class reads it apart from getUseSwitch.
	 */
	private boolean m_bUseSwitch;
	private String m_SwitchHost;
	private int m_SwitchPort;
	
	/**
	 * Starts false and is not set by the constructor, so it changes only when a caller uses
	 * setConnected.
	 */
	private boolean m_bisConnected = false;
  
	public SecondaryServer(String name, String clientID, String host, int port, String httpHost, int httpPort, boolean bUseSwitch, String switchHost, int switchPort)
	{
		this.m_ServName = name;
		this.m_ClientID = clientID;
		this.m_host = host;
		this.m_Port = port;
		this.m_httpHost = httpHost;
		this.m_httpPort = httpPort;
		this.m_bUseSwitch = bUseSwitch;
		this.m_SwitchHost = switchHost;
		this.m_SwitchPort = switchPort;
	}
	public String getName() {
		return m_ServName;
	}
	public String getClientID() {
		return m_ClientID;
	}
	public String getHost() {
		return m_host;
	}
	public int getPort() {
		return m_Port;
	}
	public String getHttpHost() {
		return m_httpHost;
	}
	public int getHttpPort() {
		return m_httpPort;
	}
	public boolean getUseSwitch() {
		return m_bUseSwitch;
	}
	public String getSwitchHost() {
		return m_SwitchHost;
	}
	public int getSwitchPort() {
		return m_SwitchPort;
	}
	public void setConnected(boolean connected) {
		this.m_bisConnected = connected;
	}
	public boolean isConnected() {
		return m_bisConnected;
	}
	/**
	 * Maps the connected flag to one of two small drawable resources, so the icon matches the most
	 * recent setConnected call.
	 */
	public int getConnectedDrawable() {
		return m_bisConnected ? R.drawable.connected_small : R.drawable.disconnected_small;
	}
	
	
}
