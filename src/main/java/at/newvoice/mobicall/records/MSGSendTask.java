/*
 * Carries one task message as a mutable record read and written through plain accessors. It holds
 * a client, subject, text, command type, task and alarm ids and a server endpoint, plus an
 * optional attachment Uri and location string. The two command-type codes are the only values the
 * class defines for the command type, but its setter accepts any string.
 */
package at.newvoice.mobicall.records;

import android.net.Uri;

public class MSGSendTask
{
	/**
	 * The codes are strings, so comparing them with getCommandtype needs equals rather than ==.
	 */
	public static final String		COMMAND_TYPE_COMMENT				= "8";
	
	public static final String		COMMAND_TYPE_NEW_TASK				= "9";
	
	private String					m_clientID;
	
	private String					m_subject;
	
	private String					m_message;
	
	private String					m_commandtype;
	
	private String					m_taskID;
	
	private String					m_alarmID;
	
	private Uri						m_attachment						= null;
	
	private String					m_serverPort;
	
	private String					m_serverAddress;
	
	private String					m_location							= null;
	
	/**
	 * Every string field starts empty rather than null, so callers can concatenate or compare them
	 * directly; only the attachment and location stay null until set.
	 */
	public MSGSendTask()
	{
		this.m_clientID = "";
		this.m_subject = "";
		this.m_message = "";
		this.m_commandtype = "";
		this.m_taskID = "";
		this.m_alarmID = "";
		this.m_attachment = null;
		this.m_serverPort = "";
		this.m_serverAddress = "";
		this.m_location = null;
	}
	
	/**
	 * Attachment and location are not parameters and keep their null initial values. The string
	 * arguments are stored unchecked, so a null argument stays null.
	 */
	public MSGSendTask(String clientID, String subject, String message, String commandtype, String task, String alarmID, String serverPort, String serverAddress)
	{
		m_clientID = clientID;
		m_subject = subject;
		m_message = message;
		m_commandtype = commandtype;
		m_taskID = task;
		m_alarmID = alarmID;
		m_serverPort = serverPort;
		m_serverAddress = serverAddress;
	}
	
	public String getClientID()
	{
		return m_clientID;
	}
	
	public void setClientID(String m_clientID)
	{
		this.m_clientID = m_clientID;
	}
	
	public String getSubject()
	{
		return m_subject;
	}
	
	public void setSubject(String m_subject)
	{
		this.m_subject = m_subject;
	}
	
	public String getMessage()
	{
		return m_message;
	}
	
	public void setMessage(String m_message)
	{
		this.m_message = m_message;
	}
	
	public String getCommandtype()
	{
		return m_commandtype;
	}
	
	public void setCommandtype(String m_commandtype)
	{
		this.m_commandtype = m_commandtype;
	}
	
	public String getTaskID()
	{
		return m_taskID;
	}
	
	public void setTaskID(String task)
	{
		this.m_taskID = task;
	}
	
	public String getAlarmID()
	{
		return m_alarmID;
	}
	
	public void setAlarmID(String alarmID)
	{
		this.m_alarmID = alarmID;
	}
	
	public String getServerPort()
	{
		return m_serverPort;
	}
	
	public void setServerPort(String m_serverPort)
	{
		this.m_serverPort = m_serverPort;
	}
	
	public String getServerAddress()
	{
		return m_serverAddress;
	}
	
	public void setServerAddress(String m_serverAddress)
	{
		this.m_serverAddress = m_serverAddress;
	}
	
	public Uri getAttachment()
	{
		return m_attachment;
	}
	
	public void setAttachment(Uri m_attachment)
	{
		this.m_attachment = m_attachment;
	}
	
	public String getLocation()
	{
		return m_location;
	}
	
	public void setLocation(String m_location)
	{
		this.m_location = m_location;
	}
}
