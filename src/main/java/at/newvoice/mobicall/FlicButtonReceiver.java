/*
 * Receives Flic button events and maps a single click, a double click and a hold to three
 * different alarm codes, each gated by its own preference. The library gets the app credentials
 * when it asks for them. The service is looked up when the receiver is constructed, and if it is
 * null, every press is dropped with an error log.
 */
package at.newvoice.mobicall;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import at.newvoice.mobicall.alarmLaunching.TaeAlarmBroadcast;

import ch.newvoice.mobicall.log.L;

import io.flic.lib.FlicBroadcastReceiver;
import io.flic.lib.FlicButton;
import io.flic.lib.FlicManager;

public class FlicButtonReceiver extends FlicBroadcastReceiver
{
	// Flic credentials
	private static final String APP_ID = "YOUR_FLIC_APP_ID";
	private static final String APP_SECRET = "YOUR_FLIC_APP_SECRET";
	private MobiService mMobiService;

	public FlicButtonReceiver() {
		// Fetched once per receiver instance, and used here only as a null check before sending.
		mMobiService = NReceiver.getMobiService();
	}

	@Override
	protected void onRequestAppCredentials(Context context) {
		FlicManager.setAppCredentials(APP_ID, APP_SECRET, "MobiCall");
	}

	@Override
	public void onButtonSingleOrDoubleClickOrHold(Context context, FlicButton button,
		boolean wasQueued, int timeDiff, boolean isSingleClick, boolean isDoubleClick,
		boolean isHold) {
		SharedPreferences m_settings = NApplication.getApplicationSharedPreferences();

		if (mMobiService == null) {
			L.e("MCALL", "MobiService was null while launching Flic TAE! ButtonName: " + button.getName());
			return;
		}

		// The flags are tested in this order, so each event sends at most one broadcast. A single
		// click is off by default, while double click and hold are on by default.
		if (isSingleClick) {
			if (m_settings.getBoolean("useFlicSinglePress", false)) {
				TaeAlarmBroadcast.send(157, context.getApplicationContext());
			}
		} else if (isDoubleClick) {
			if (m_settings.getBoolean("useFlicDoublePress", true)) {
				TaeAlarmBroadcast.send(158, context.getApplicationContext());
			}
		} else if (isHold) {
			if (m_settings.getBoolean("useFlicLongPress", true)) {
				TaeAlarmBroadcast.send(159, context.getApplicationContext());
			}
		}
	}

	@Override
	public void onButtonRemoved(Context context, FlicButton button) {
		// Only informs the user; nothing else is reset.
		Toast.makeText(context, R.string.flic_button_removed, Toast.LENGTH_LONG).show();
	}
}
