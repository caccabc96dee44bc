/*
 * Starts alarm launch jobs, keeps a saved history of launched alarms and tells listeners about
 * every change. launch creates an AlarmLaunchJob, adds its alarm to the history and tracks the job
 * in runningJobs. The job reports back through the package-private alarmLaunchJob callbacks, which
 * set its alarm's state. Every change goes through notifyStateChange, which saves the whole
 * history to shared preferences before calling the listeners. init must run before launch or any
 * callback, because saving uses the preferences that init opens.
 */
package at.newvoice.mobicall.alarmLaunching;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.utils.ListenerList;

import ch.newvoice.mobicall.log.L;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlarmLauncher
{
	private final Context applicationContext;
	/**
	 * Set only by init and null until then.
	 */
	private       SharedPreferences historySharedPreferences;
	private static final String STORAGE_KEY_ALARM_HISTORY = "alarm_history";
	private final Notifier notifier;
	/**
	 * A job stays here until it reports finish or cancel, even after its alarm was sent.
	 */
	private final Set<AlarmLaunchJob> runningJobs = new HashSet<>();
	private final ArrayList<LaunchedAlarm> alarmHistory = new ArrayList<>();
	private final ListenerList<IAlarmLaunchingListener> listeners = new ListenerList<>();

	public AlarmLauncher( NApplication applicationContext )
	{
		this.applicationContext = applicationContext;
		notifier = new Notifier( applicationContext );
	}

	public void init( NApplication applicationContext )
	{
		historySharedPreferences = applicationContext.getSharedPreferences( "historyListFile", Context.MODE_PRIVATE );
		loadAlarmHistory();
	}

	public void launch( int alarmType, int publicLocationDecisionType )
	{
		// Only one alarm may be launching at a time; a second request only gets the still-running
		// notice.
		if( hasRunningAlarm() )
		{
			notifier.notifyStillJobRunning();
			return;
		}
		AlarmLaunchJob job = new AlarmLaunchJob( this, applicationContext, alarmType );
		job.start();
		alarmHistory.add( job.alarm );
		L.h( "Launching alarm job for tae " + alarmType + ", locType " + publicLocationDecisionType );
		notifier.notifyJobStarted();
		runningJobs.add( job );
		notifyStateChange();
	}

	public void addListener( IAlarmLaunchingListener launchingListener )
	{
		listeners.add( launchingListener );
	}

	public void removeListener( IAlarmLaunchingListener launchingListener )
	{
		listeners.remove( launchingListener );
	}

	public boolean hasRunningAlarm()
	{
		// A job counts only while it is active and has not sent its alarm, so a job that already
		// sent no longer blocks a new launch.
		for( AlarmLaunchJob job : runningJobs )
		{
			if( job.active && !job.alarmSent )
			{
				return true;
			}
		}
		return false;
	}

	public void cancelAlarm( LaunchedAlarm alarm )
	{
		for( AlarmLaunchJob job : runningJobs )
		{
			// Matches by id, so an equal-id LaunchedAlarm that is a different object still cancels
			// the job.
			if( alarm.id.equals( job.alarm.id ) )
			{
				job.cancel();
			}
		}
	}

	public List<LaunchedAlarm> getAlarmHistory()
	{
	    return alarmHistory;
	}

	void alarmLaunchJobDidFinish( AlarmLaunchJob job )
	{
		runningJobs.remove( job );
		L.d( "Job finished with success: " + job.alarmSent + "! Now still running: " + runningJobs.size() );
		// Only a job that ends without sending is marked FAILED; a sent alarm keeps the state it
		// already had.
		if( !job.alarmSent )
		{
			job.alarm.state = LaunchedAlarm.State.FAILED;
			notifier.notifyJobFailure();
		}

		notifyStateChange();
	}

	void alarmLaunchJobWasCanceled( AlarmLaunchJob job )
	{
		runningJobs.remove( job );
		// Once the alarm is sent, its state is kept and listeners are not called, but the job
		// still leaves runningJobs.
		if( job.alarmSent )
		{
			L.w( "Not canceling AlarmJob" );
		}
		else
		{
			L.d( "Job canceled: " + job + "! Now still running: " + runningJobs.size() );
			job.alarm.state = LaunchedAlarm.State.CANCELED;

			notifyStateChange();
		}
	}

	void alarmLaunchJobDidSendMainAlarmMessage( AlarmLaunchJob job )
	{
		job.alarm.state = LaunchedAlarm.State.SUCCESS;
		notifier.notifyMainJobSendingSuccess();
		notifyStateChange();
    }

	void alarmLaunchJobDidSendPreAlarmMessage( AlarmLaunchJob job )
	{
		job.alarm.state = LaunchedAlarm.State.FIRST_REQUEST_SENT;
		notifyStateChange();
	}

	private void loadAlarmHistory()
	{
		String historyString = historySharedPreferences.getString( STORAGE_KEY_ALARM_HISTORY, null );
		if( TextUtils.isEmpty( historyString ) )
		{
			L.i( "No stored alarm history found" );
		}
		else
		{
			List<LaunchedAlarm> alarmsFromStore = LaunchedAlarm.listFromJson( historyString );
			L.i( "Loaded " + alarmsFromStore.size() + " launched alarms" );
			processLoadedAlarms( alarmsFromStore );
			// Replaces instead of appending, so a second init does not duplicate entries.
			alarmHistory.clear();
			alarmHistory.addAll( alarmsFromStore );
		}
	}

	/**
	 * Just in case there were alarms in a "in-between" state
	 */
	private void processLoadedAlarms( List<LaunchedAlarm> alarms )
	{
		// An alarm saved as STARTED becomes FAILED and one saved as FIRST_REQUEST_SENT becomes
		// SUCCESS, so no loaded alarm is left in a processing state.
		for( LaunchedAlarm alarm : alarms )
		{
			if( alarm.state == LaunchedAlarm.State.STARTED )
            {
                alarm.state = LaunchedAlarm.State.FAILED;
            }
            else if( alarm.state == LaunchedAlarm.State.FIRST_REQUEST_SENT )
            {
                alarm.state = LaunchedAlarm.State.SUCCESS;
            }
		}
	}

	private void notifyStateChange()
	{
		// Saves first, so the stored history already matches by the time the listeners run.
		saveAlarmHistory();
		listeners.runPerElement( IAlarmLaunchingListener::onAlarmLaunchingStateChange );
	}

	private void saveAlarmHistory()
	{
		historySharedPreferences.edit().putString( STORAGE_KEY_ALARM_HISTORY, LaunchedAlarm.toJsonString( alarmHistory ) ).apply();
    }

	public void clearAlarmHistory()
	{
		// Running jobs are not touched; their alarms are simply no longer in the list that gets
		// saved.
		alarmHistory.clear();
		notifyStateChange();
    }
}
