/*
 * Collects launch entries of four kinds, alarm, task, camera and TAE, each in its own Vector,
 * together with a server name. The public add methods build a Launch tagged with the matching type
 * constant and append it to the right list. The getters return the stored vectors themselves, so
 * changes a caller makes to them show up here. Launch and Location are nested records with public
 * fields.
 */
package at.newvoice.mobicall.records;

import java.io.Serializable;
import java.util.Vector;

public class MSGRequestLaunch implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Type codes stored in Launch.TYPE; a Launch built with the no-argument constructor keeps the
	 * alarm code 100.
	 */
	private static final transient int LAUNCH_TYPE_ALARM = 100;
	private static final transient int LAUNCH_TYPE_TASK = 101;
	private static final transient int LAUNCH_TYPE_CAMERA = 102;
	private static final transient int LAUNCH_TYPE_TAE = 103;
	

	private String m_serverName = "";
	private Vector<Launch> m_alarmList = new Vector<Launch>();
	private Vector<Launch> m_taskList = new Vector<Launch>();
	private Vector<Launch> m_cameraList = new Vector<Launch>();
	private Vector<Launch> m_taeList = new Vector<Launch>();

	public MSGRequestLaunch()
	{
	}

	/**
	 * Stores the given vectors themselves, not copies, while the camera and TAE lists stay as new
	 * empty vectors.
	 */
	public MSGRequestLaunch(String serverName, Vector<Launch> lAlarmList, Vector<Launch> lTaskList)
	{
		m_serverName = serverName;
		m_alarmList = lAlarmList;
		m_taskList = lTaskList;
	}

	public String getServerName()
	{
		return m_serverName;
	}

	public void setServerName(String serverName)
	{
		m_serverName = serverName;
	}

	public Vector<Launch> getTaskList()
	{
		return m_taskList;
	}

	public Vector<Launch> getCameraList()
	{
		return m_cameraList;
	}

	public Vector<Launch> getTAEList()
	{
		return m_taeList;
	}

	public void setTaskList(Vector<Launch> lTaskList)
	{
		m_taskList = lTaskList;
	}

	public Vector<Launch> getAlarmList()
	{
		return m_alarmList;
	}
	/**
	 * Builds a new Vector on each call, with alarms first and then TAE entries; for example two
	 * alarms and one TAE give three items, with the alarms at 0 and 1. Changing the result does
	 * not touch the stored lists.
	 */
	public Vector<Launch> getAlarmAndTaeList()
	{
		Vector<Launch> result = new Vector<Launch>();
		result.addAll(m_alarmList); 
		result.addAll(m_taeList);
		return result;
	}
	public void setAlarmList(Vector<Launch> lAlarmList)
	{
		m_alarmList = lAlarmList;
	}

	
	private void addLaunch(Launch l)
	{
		m_alarmList.add(l);
	}

	private void addTask(Launch l)
	{
		m_taskList.add(l);
	}
	
	private void addCamera(Launch l)
	{
		m_cameraList.add(l);
	}
	
	public void addTask(String key, String number, String message)
	{
		addTask(new Launch(key,number,message,LAUNCH_TYPE_TASK));
	}
	public void addAlarm(String key, String number, String message)
	{
		addLaunch(new Launch(key,number,message,LAUNCH_TYPE_ALARM));
	}
	public void addCamera(String key, String number)
	{
		// Camera entries carry a null message, so Launch skips its newline replacement for them.
		addCamera(new Launch(key,number,null,LAUNCH_TYPE_CAMERA));
	}
	public void addTAE(String key, String number, String message)
	{

		m_taeList.add(new Launch(key,number,message,LAUNCH_TYPE_TAE));
		
	}
	
	/**
	 * Returns null for an empty alarm list instead of throwing; getLastElementTask follows the
	 * same rule for tasks.
	 */
	public Launch getLastElementAlarm()
	{
		if(this.m_alarmList.size()>0)
			return this.m_alarmList.get(this.m_alarmList.size()-1);
		else
			return null;
	}
	
	public Launch getLastElementTask()
	{
		if(this.m_taskList.size()>0)
			return this.m_taskList.get(this.m_taskList.size()-1);
		else
			return null;
	}

	public static class Launch implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public int TYPE = LAUNCH_TYPE_ALARM;
		public String KEY = "";
		public String NUMBER = "";
		public String MESSAGE = "";
		public Vector<Location> LOCATIONS = new Vector<Location>();

		public Launch()
		{
		}

		public Launch(String key, String number, String message, int type)
		{
			KEY = key;
			NUMBER = number;
			TYPE = type;
			MESSAGE = message;
			
			// Each two-character sequence of a backslash followed by n becomes a real line break,
			// so a message sent as Hi, backslash, n, there shows on two lines. The null check lets
			// camera entries through unchanged.
			if(MESSAGE!=null)
				MESSAGE = MESSAGE.replace("\\n", "\n");
		}

		
		
	}

	public static class Location implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public String KEY = "";
		String NUMBER = "";

		public Location()
		{

		}

		public Location(String key, String number)
		{
			KEY = key;
			NUMBER = number;
		}

	}

}
