/*
 * Task payload that makes sure the beacon service exists and then asks it to scan for the whole
 * job duration.
 */
package at.newvoice.mobicall.alarmLaunching;

import android.content.Context;
import android.content.Intent;

import ch.newvoice.mobicall.beacon.androidApi.AndroidApiBeaconService;
import ch.newvoice.mobicall.log.L;

class BeaconScan implements AlarmLaunchTask.ITaskPayload
{
	private final Context context;
	private final AlarmJobConfig config;

	public BeaconScan( Context applicationContext, AlarmJobConfig config )
	{
		this.context = applicationContext;
		this.config = config;
	}

	@Override
	public long tryNow()
	{
		AndroidApiBeaconService beaconService = AndroidApiBeaconService.getInstance();
		// With no instance yet, it starts the service and returns 500; the scan is requested, and
		// -1 returned, only on a call where getInstance returns an instance.
		if( beaconService == null )
		{
			L.w( "No Beacon service running! Starting now" );
			context.startService( new Intent( context, AndroidApiBeaconService.class ) );
			return 500;
		}
		beaconService.scan( config.getOverallJobTimeMs(), null );
		return -1;
	}
}
