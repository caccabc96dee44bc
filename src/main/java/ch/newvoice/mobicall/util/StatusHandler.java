/*
 * Keeps one app-wide availability status, loaded from a file in the app's files directory when the
 * class loads. Changing the status saves it to that file and sends a STATUS_UPDATED broadcast.
 */
package ch.newvoice.mobicall.util;

import android.content.Intent;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.file.FileHandler;
import at.newvoice.mobilib.R;

public class StatusHandler
{
	public static enum Status {
		  NVAvailable,
		  NVAway,
		  NVNotAvailable; 
	}
	
    /**
     * This must stay declared above INSTANCE, because static fields initialize in order and the
     * constructor reads this path.
     */
    public static String STORAGE_PATH = NApplication.CONTEXT.getFilesDir().getAbsolutePath() + "/status.mcl";

	private static StatusHandler INSTANCE = new StatusHandler();
	
	/**
	 * Both arrays are indexed by Status ordinal and must follow the enum's order, so NVAway
	 * (ordinal 1) gives the away string and icon.
	 */
	private String[] m_statusString = 
		{
			getString(R.string.status_avail),
			getString(R.string.status_away),
			getString(R.string.status_navail)
		};
	
	private int[] m_statusRes = 
		{
			at.newvoice.mobicall.R.drawable.status_connected,
			at.newvoice.mobicall.R.drawable.status_away,
			at.newvoice.mobicall.R.drawable.status_not_available
		};
	
	private Status m_Status;
	
	private StatusHandler()
	{
		// check if file exists and load it or set it to default
		m_Status = (Status) FileHandler.loadData(STORAGE_PATH);
		// If no status is stored, fall back to available and write it, so the file exists on the
		// next start.
		if (m_Status == null) {
			m_Status = Status.NVAvailable;
			saveStatus();
		}
	}
	
	
	/*
	 * Singleton
	 */
	public static StatusHandler getInstance()
	{
		return INSTANCE;
	}
	
	public Status getStatus()
	{
		return m_Status;
	}
	
	public void setStatus(Status status)
	{
		// An unchanged status skips the file write and the broadcast.
		if (m_Status != status) {
			m_Status = status;
			saveStatus();
			updateStatus();
		}
	}
	
	/*
	 * Save current status to file
	 */
	private void saveStatus()
	{	
		FileHandler.saveData(STORAGE_PATH, m_Status);
	}
	
	/*
	 * Returns string
	 */
	private String getString(int resId)
	{
		return NApplication.CONTEXT.getString(resId);
	}
	
	/*
	 * Getter for status resource
	 */
	public int getStatusRes()
	{
		return m_statusRes[m_Status.ordinal()];
	}
	
	/*
	 * Getter for curent status string
	 */
	public String getStatusString()
	{
		return m_statusString[m_Status.ordinal()];
	}
	
	/*
	 * Get all statuses
	 */
	public String[] getStatusStrings()
	{
		return m_statusString;
	}
	
	/*
	 * Get all status resources
	 */
	public int[] getStatusResources()
	{
		return m_statusRes;
	}
	
	private void updateStatus()
	{
		Intent i = new Intent("STATUS_UPDATED");
		NApplication.CONTEXT.sendBroadcast(i);	
	}
}
