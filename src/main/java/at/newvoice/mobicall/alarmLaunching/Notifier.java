/*
 * Gives feedback for launch events as a short toast plus a vibration whose length depends on the
 * event: 200 ms on start, 1000 ms on success, 500 ms on failure and none when a job is already
 * running.
 */
package at.newvoice.mobicall.alarmLaunching;

import android.content.Context;
import android.os.Vibrator;
import android.widget.Toast;

import at.newvoice.mobicall.R;

import ch.newvoice.mobicall.log.L;

class Notifier
{
	private final Context context;

	public Notifier( Context context )
	{
		this.context = context;
	}

	void notifyJobStarted()
	{
		toast( R.string.records_menu_launchalarm_sending, 200 );
	}

	void notifyMainJobSendingSuccess()
	{
		String tag = "MCALL";
		L.i( tag, "Notifying success." );
		toast( R.string.records_menu_launchalarm_sent, 1000 );
	}

	void notifyJobFailure()
	{
		String tag = "MCALL";
		L.i( tag, "Notifying failure" );
		toast( R.string.records_menu_launchalarm_sent_error, 500 );
	}

	void notifyStillJobRunning()
	{
		String tag = "MCALL";
		L.i( tag, "Notifying there's still a job running" );
		toast( R.string.records_menu_launchalarm_already_running, 0 );
	}

	private void toast( int stringResourceId, int vibrateDurationInMs )
	{
		Toast.makeText( context, stringResourceId, Toast.LENGTH_SHORT ).show();

		// A duration of zero or less shows only the toast, with no vibration.
		if( vibrateDurationInMs > 0 )
		{
			Vibrator vibrator = ( Vibrator ) context.getSystemService( Context.VIBRATOR_SERVICE );
			vibrator.vibrate( vibrateDurationInMs );
		}
	}
}
