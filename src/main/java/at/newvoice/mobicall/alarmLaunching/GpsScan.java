/*
 * Task payload that starts location fetching for the whole job duration and starts the location
 * service first if it is missing.
 */
package at.newvoice.mobicall.alarmLaunching;

import android.content.Context;
import android.content.Intent;

import at.newvoice.mobicall.location.LocationService;

import ch.newvoice.mobicall.log.L;

class GpsScan implements AlarmLaunchTask.ITaskPayload
{
	private static final String TAG = "MCALL";

	private final Context context;
	private final AlarmJobConfig config;

	public GpsScan( Context context, AlarmJobConfig config )
	{
		this.context = context;
		this.config = config;
	}

	@Override
	public long tryNow()
	{
		LocationService locationService = LocationService.getInstance();
		// Returns 500 after starting a missing service and 1000 when canLocate is false; only when
		// both checks pass is the fetch requested and -1 returned.
		if( locationService == null )
		{
			L.w( TAG, "No location service yet. Starting and retrying..." );
			context.startService( new Intent( context, LocationService.class ) );
			return 500;
		}
		else if( !LocationService.canLocate() )
		{
			L.e( TAG, "Can *NOT* locate: Permissions missing or location services are turned off!" );
			return 1000;
		}
		// The fetch lasts as long as the overall job time set in config.
		locationService.fetchLocationForDuration( config.getOverallJobTimeMs() );
		return -1;
	}
}
