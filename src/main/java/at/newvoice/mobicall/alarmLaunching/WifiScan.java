/*
 * Task payload that asks the system WifiManager to start a Wi-Fi scan.
 */
package at.newvoice.mobicall.alarmLaunching;

import android.content.Context;
import android.net.wifi.WifiManager;

import ch.newvoice.mobicall.log.L;

/**
 * A job that starts a Wifi-scan.
 */
class WifiScan implements AlarmLaunchTask.ITaskPayload
{
	private static final String TAG = "MCALL";

	private final Context context;

	public WifiScan( Context context )
	{
		this.context = context;
	}

	@Override
	public long tryNow()
	{
		// Looks the service up through the application context.
		WifiManager wifiManager = ( WifiManager ) context.getApplicationContext().getSystemService( Context.WIFI_SERVICE );
		// Returns 250 when no manager is available and 500 when startScan reports false; returns
		// -1 only after a scan was accepted.
		if( wifiManager == null )
		{
			L.w( TAG, "No WifiManager received! Retrying - but this will most likely fail every time!" );
			return 250;
		}
		if( !wifiManager.startScan() )
		{
			L.w( TAG, "Could not start scanning for Wifis. Will attempt soon again." );
			return 500;
		}
		return -1;
	}
}
