/*
 * Carries raw push message text from sendLocationPollingCommandBroadcast() to the owning
 * LocationPollingService through a broadcast that stays inside the app. The service calls
 * register() when created and unregister() on cleanup. onReceive() parses the text into a
 * LocationPollingCommand and forwards it.
 */
package at.newvoice.mobicall.locationPolling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import at.newvoice.mobicall.NApplication;

public class LocationPollingCommandReceiver extends BroadcastReceiver {
	private static final String BROADCAST_ACTION_LOCATION_POLLING = "at.newvoice.mobicall.locationPolling.commandBroadcast";
	private static final String EXTRA_KEY_RAW_MESSAGE = "rawMessage";

	@NonNull
	private final LocationPollingService mService;

	public static void sendLocationPollingCommandBroadcast(Context context, String message) {
		Intent commandBroadcast = new Intent(BROADCAST_ACTION_LOCATION_POLLING);
		/* Make the broadcast explicit: The receiving application must be set. Otherwise
		 * other apps could be potentially triggered by the broadcast. */
		commandBroadcast.setPackage(NApplication.CONTEXT.getPackageName());
		commandBroadcast.putExtra(EXTRA_KEY_RAW_MESSAGE, message);

		context.sendBroadcast(commandBroadcast);
	}

	public LocationPollingCommandReceiver(@NonNull LocationPollingService service) {
		mService = service;
	}

	void register() {
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
		ContextCompat.registerReceiver(mService, this, new IntentFilter(BROADCAST_ACTION_LOCATION_POLLING),
				ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	void unregister() {
		mService.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!BROADCAST_ACTION_LOCATION_POLLING.equals(intent.getAction())) {
			return;
		}

		String rawMessage = intent.getStringExtra(EXTRA_KEY_RAW_MESSAGE);
		// from() returns null for empty or invalid JSON, and such messages are dropped.
		LocationPollingCommand command = LocationPollingCommand.from(rawMessage);
		if (command != null) {
			mService.onNewPushPollingCommand(command);
		}
	}
}
