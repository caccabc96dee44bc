/*
 * Holds one launched alarm: a random UUID id, the launch time in epoch milliseconds and a mutable
 * State, plus the JSON conversion for the history that AlarmLauncher saves. The list form is a
 * JSON array in which each element is an alarm object written as a string, so reading parses twice
 * per entry. Entries that fail to parse are skipped instead of failing the whole list.
 */
package at.newvoice.mobicall.alarmLaunching;

import ch.newvoice.mobicall.log.L;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LaunchedAlarm
{
	/**
	 * STARTED and FIRST_REQUEST_SENT are the processing states; SUCCESS, FAILED and CANCELED are
	 * final.
	 */
	public enum State
	{
		/**
		 * Initial state of a newly created alarm
		 */
		STARTED
				{
					@Override
					public boolean isProcessingState()
					{
						return true;
					}
				},
		/**
		 * The pre-alarm message was sent
		 */
		FIRST_REQUEST_SENT
				{
					@Override
					public boolean isProcessingState()
					{
						return true;
					}
				},
		/**
		 * The main alarm message was sent
		 */
		SUCCESS
				{
					@Override
					public boolean isProcessingState()
					{
						return false;
					}
				},
		/**
		 * Something failed.
		 */
		FAILED
				{
					@Override
					public boolean isProcessingState()
					{
						return false;
					}
				},
		/**
		 * The launch was canceled before the alarm was sent
		 */
		CANCELED
				{
					@Override
					public boolean isProcessingState()
					{
						return false;
					}
				};
		public abstract boolean isProcessingState();
	}

	public final String id;
	public final long launchTimeStamp;
	/**
	 * Public and written directly by AlarmLauncher; setState differs only by adding a log line.
	 */
	public State state = State.STARTED;

	private LaunchedAlarm( String id, long launchTimeStamp )
	{
		this.id = id;
		this.launchTimeStamp = launchTimeStamp;
	}

	LaunchedAlarm( String id, long launchTimeStamp, State state )
	{
		this.id = id;
		this.launchTimeStamp = launchTimeStamp;
		this.state = state;
	}

	public State getState()
	{
		return state;
	}

	public void setState( State state )
	{
		L.d( "State updated to " + state );
		this.state = state;
	}

	public static LaunchedAlarm create()
	{
		return new LaunchedAlarm( UUID.randomUUID().toString(), System.currentTimeMillis() );
	}

	private String toJsonString()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put( "id", id );
			json.put( "launchTimeStamp", launchTimeStamp );
			// Stored under the key "result" as the enum name, so renaming a constant makes older
			// stored entries fail valueOf.
			json.put( "result", state.name() );
		}
		catch( JSONException e )
		{
			L.e( e );
			// An empty object later fails getString("id") in fromJsonString, so that entry is
			// dropped on load.
			return "{}";
		}
		return json.toString();
	}

	private static LaunchedAlarm fromJsonString( String jsonString )
	{
		LaunchedAlarm alarm;
		try
		{
			JSONObject alarmJson = new JSONObject( jsonString );
			String id = alarmJson.getString( "id" );
			long launchTimeStamp = alarmJson.getLong( "launchTimeStamp" );
			// valueOf throws for an unknown name, and the broad catch below turns that into null
			// as well.
			State result = State.valueOf( alarmJson.getString( "result" ) );

			alarm = new LaunchedAlarm( id, launchTimeStamp );
			alarm.state = result;

		}
		catch( Exception e )
		{
			L.e( "Could NOT parse Launched Alarm string " + jsonString );
			L.e( e );
			alarm = null;
		}
		return alarm;
	}

	public static String toJsonString( ArrayList<LaunchedAlarm> alarmHistory )
	{
		JSONArray array = new JSONArray();
		for( LaunchedAlarm alarm : alarmHistory )
		{
			// Each alarm goes in as a string, not a nested object, so the array holds escaped JSON
			// text.
			array.put( alarm.toJsonString() );
		}
		return array.toString();
	}

	public static List<LaunchedAlarm> listFromJson( String alarmHistory )
	{
		ArrayList<LaunchedAlarm> alarms = new ArrayList<>();
		try
		{
			JSONArray array = new JSONArray( alarmHistory );
			for( int i = 0; i < array.length(); i++ )
			{
				// getString matches the string elements written by toJsonString; a null from a bad
				// entry is skipped.
				LaunchedAlarm test = fromJsonString( array.getString( i ) );
				if( test != null )
				{
					alarms.add( test );
				}
			}
		}
		catch( JSONException e )
		{
			// Whatever was collected before the exception is returned, which may be an empty list.
			L.e( "Could not read LaunchedAlarm list from string: " + alarmHistory );
			L.e( e );
		}
		return alarms;
	}

}
