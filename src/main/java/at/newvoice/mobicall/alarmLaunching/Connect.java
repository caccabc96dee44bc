package at.newvoice.mobicall.alarmLaunching;

import android.content.Context;
import android.content.Intent;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NReceiver;

import ch.newvoice.mobicall.log.L;

/**
 * Makes sure the MobiService is running and connecting
 */
class Connect implements AlarmLaunchTask.ITaskPayload
{
	private final static String TAG = "MCALL";

	private final Context applicationContext;

	public Connect( Context applicationContext )
	{
		this.applicationContext = applicationContext;
	}

	@Override
	public long tryNow()
	{
		// Trigger connection
		MobiService mobiService = NReceiver.getMobiService();
		// Returns only 100 ms after starting the service, so the next check comes soon.
		if( mobiService == null )
		{
		    // Note that this will lead to a delay! The service needs some time to start up!
            L.w( TAG, "No MobiService running. Starting now. This might delay the alarm!" );
			applicationContext.startService( new Intent( applicationContext, MobiService.class ) );
			return 100;
		}
		// With auto-reconnect on, the service is left to connect by itself.
		if( !mobiService.getAutoReconnect() )
		{
			L.w( TAG, "MobiService was set to not auto-reconnect. Forcing connection now!" );
			mobiService.connect();
		}
		// Never returns -1, so every call asks to be tried again after 500 ms.
		return 500;
	}
}
