/*
 * Sends a man-down alarm with a location chosen by the user's source priority.
 * launchDirectTAE_ManDown reads the priority map from the application, and fetchLocationByPriority
 * asks the nvLocation helper for a Wi-Fi, beacon or GPS location in that order. The result goes to
 * sendTAElocation together with a wait flag. The two methods share mustWaitForGPSData: the fetch
 * sets it for the source it tried last, and the launch reads it and then clears it.
 */
package ch.newvoice.mobicall.util;

import android.content.Context;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;

import ch.newvoice.mobicall.log.Log;

import java.util.HashMap;

/** 
 * This class is an util class for Man Down operations.
 * 
 */
public class ManDownUtil
{
	private NApplication m_application; 
	private nvLocation nvLocation;
	/**
	 * Only meaningful between a fetch and the send that follows it; false outside a launch.
	 */
	private boolean mustWaitForGPSData = false;
	
    /**
     * Launch type codes; each recovery code is its launch code plus 100, e.g. fall impact 102 and
     * its recovery 202.
     */
    public static final int LAUNCH_EMERGENCY_BUTTON = 100;
    public static final int LAUNCH_LOSS_OF_VERTICALITY = 101;
    public static final int LAUNCH_FALL_IMPACT = 102;
    public static final int LAUNCH_NO_MOVEMENT = 103;
    public static final int LAUNCH_PULL_CORD = 104;

    public static final int LAUNCH_RECOVERY_EMERGENCY_BUTTON = 200;
    public static final int LAUNCH_RECOVERY_LOSS_OF_VERTICALITY = 201;
    public static final int LAUNCH_RECOVERY_FALL_IMPACT = 202;
    public static final int LAUNCH_RECOVERY_NO_MOVEMENT = 203;
    public static final int LAUNCH_RECOVERY_PULL_CORD = 204;
	
    public static final int LAUNCH_LOCK_SCREEN_RED_BUTTON = 130;
    public static final int LAUNCH_LOCK_SCREEN_GREEN_BUTTON = 131;
    public static final int LAUNCH_SHAKE_DETECTED = 132;
    public static final int LAUNCH_RECOVERY_LOCK_SCREEN_RED_BUTTON = 230;
    public static final int LAUNCH_RECOVERY_LOCK_SCREEN_GREEN_BUTTON = 231;
    public static final int LAUNCH_RECOVERY_SHAKE_DETECTED = 232;
    public static final int LAUNCH_BATTERY_LOW = 400;
	public static final int LAUNCH_NFC_TAG_SCANNED = 300;
    public static final int LAUNCH_BLE_BUTTON_SINGLE_CLICK = 150;
    public static final int LAUNCH_BLE_BUTTON_DOUBLE_CLICK = 151;
    public static final int LAUNCH_BLE_BUTTON_LONG_CLICK = 152;
    public static final int LAUNCH_VOL_BTN_UP_LONG_PRESS = 153;
    public static final int LAUNCH_VOL_BTN_DOWN_LONG_PRESS = 154;
    public static final int LAUNCH_VOL_BTN_UP_SHORT_PRESS = 155;
    public static final int LAUNCH_VOL_BTN_DOWN_SHORT_PRESS = 156;
    public static final int LAUNCH_FLIC_SINGLE_PRESS = 157;
    public static final int LAUNCH_FLIC_DOUBLE_PRESS = 158;
    public static final int LAUNCH_FLIC_LONG_PRESS = 159;
    public static final int LAUNCH_BLUTRAK_SINGLE_PRESS = 160;
    public static final int LAUNCH_BLUTRAK_LONG_PRESS = 161;
	public static final int LAUNCH_XCOVER_SINGLE_PRESS = 162;
	public static final int LAUNCH_XCOVER_DOUBLE_PRESS = 163;
	public static final int LAUNCH_XCOVER_LONG_PRESS = 164;

	
	public ManDownUtil(Context context, MobiService service)
	{
		m_application = (NApplication)service.getApplication();
		nvLocation = new nvLocation(context, m_application);
	}
	
	/** 
	 * Launches the TAE directly
	 * @param launchType
	 */
	public void launchDirectTAE_ManDown(int launchType)
	{
		String locationToSend;
		
		// Get the locations to prepare them for later sending
		HashMap<Integer, String> prios = m_application.getLocPriorityHashMap();
		locationToSend = fetchLocationByPriority(prios);
		
		// A non-null location means the loop stopped on the source that returned it, so the flag
		// matches that source: true only for gps.
		if(locationToSend != null)
		{
			nvLocation.sendTAElocation(launchType, locationToSend, mustWaitForGPSData);
		}
		else
		{
			// No source gave a location, so an empty string is sent and the flag marks that GPS
			// data must be awaited.
			locationToSend = "";
			mustWaitForGPSData = true;
			nvLocation.sendTAElocation(launchType, locationToSend, mustWaitForGPSData);
		}
		
		Log.i("MCALL", "Launch TAE " + launchType + " Location: " + locationToSend + " mustWaitForLocation: " + mustWaitForGPSData);
		// Cleared so that a later launch does not inherit this launch's flag.
		mustWaitForGPSData = false;		
	}
	
	/**
	 * Fetches the location according to the priority given by the user in the settings
	 * @param mHashMap a HashMap containing the current priority of the location depending on its source
	 * @return the fetched location, null if none was found
	 */
	private String fetchLocationByPriority(HashMap<Integer, String> mHashMap)
	{
		String location = null;
		
    	if(mHashMap != null)
    	{	    		
    		// Reads keys 0 to size()-1, so priorities need consecutive keys starting at 0; with
    		// keys 0 and 2, only 0 and 1 are read, 1 yields null, and key 2 is never tried.
    		for(int i = 0; i < mHashMap.size(); i++)
    		{
    			String currentLocationType = mHashMap.get(i);
    			
    			if(currentLocationType != null)
    			{	    				
    				// Source names match regardless of case.
    				switch(currentLocationType.toLowerCase())
    				{
    				case "wifi":
    					mustWaitForGPSData = false;
    					location = nvLocation.fetchStrongestWiFiLocation(3);
    					break;
    					
    				case "beacon":
    					mustWaitForGPSData = false;
    					location = nvLocation.fetchBeaconLocation();
    					break;
    					
    				case "gps":
    					mustWaitForGPSData = true;
    					location = nvLocation.fetchGPSLocation();
    					break;    					
    				// An unknown name leaves location and flag unchanged, so the next priority is
    				// tried.
    				default:  						
    					Log.v("MAN_DOWN", "Invalid location priority: " + currentLocationType);
    					break;
    				}

    				// The first non-null location wins; e.g. with beacon then gps, beacon returns
    				// null, gps returns a fix, and the flag ends true.
    				if(location != null)
    					break;
    			}
    		}
    	}
		
		return location;
	}	
}
