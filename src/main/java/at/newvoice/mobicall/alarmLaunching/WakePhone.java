/*
 * Task payload that opens RecordsActivity and reports completion at once by returning -1.
 */
package at.newvoice.mobicall.alarmLaunching;

import android.content.Context;
import android.content.Intent;

import at.newvoice.mobicall.ui.records.RecordsActivity;

class WakePhone implements AlarmLaunchTask.ITaskPayload
{
	private final Context context;

	public WakePhone( Context context )
	{
		this.context = context;
	}

	@Override
	public long tryNow()
	{
		Intent intent = new Intent( context, RecordsActivity.class );
		// NEW_TASK lets startActivity work when the context is not an Activity.
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		context.startActivity( intent );
		return -1;
	}
}
