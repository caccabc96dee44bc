package at.newvoice.mobicall.locationPolling;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import ch.newvoice.mobicall.log.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command to configure the {@link LocationPollingService}.
 */
public final class LocationPollingCommand {
	/**
	 * The duration of one BLE scan in seconds
	 */
	private final int scanDurationSeconds;
	/**
	 * The duration of pause between BLE scans in seconds
	 */
	private final int pauseSeconds;
	/**
	 * The total duration of the polling process in minutes
	 */
	final int durationMinutes;
	/**
	 * if true, the polling is enabled
	 */
	final boolean activate;

	/**
	 * Returns null for an empty message, invalid JSON or a missing "location_active". Defaults are
	 * 15 minutes, a 6 s scan and a 3 s pause.
	 */
	@Nullable
	static LocationPollingCommand from(String rawMessage) {
		if (TextUtils.isEmpty(rawMessage)) {
			L.w("Can not process empty message as LocationPollingCommand");
			return null;
		}

		try {
			JSONObject json = new JSONObject(rawMessage);
			boolean activate = json.getBoolean("location_active");

			// "duration" is optional.
			int durationMinutes = json.optInt("duration", 15);
			// "interval" is optional. Always in seconds.
			int scanDurationSeconds = json.optInt("interval", 6);
			// "pause" is optional. Always in seconds.
			int pauseSeconds = json.optInt("pause", 3);

			if (durationMinutes == 0) {
				// durationMinutes is 0 -> convert to a very very long duration
				L.i("Received duration of '0' minutes. Will run until stopped with a new push message.");
				// 60 * 60 * 24 * 365 = 31,536,000 minutes, effectively no end.
				durationMinutes = 60 * 60 * 24 * 365;
			}

			return new LocationPollingCommand(activate, durationMinutes, scanDurationSeconds, pauseSeconds);
		} catch (JSONException e) {
			L.e("Error when processing message: " + rawMessage + ". Command ignored.");
			return null;
		}
	}

	/**
	 * Values are not checked here. The millisecond getters apply the lower bounds.
	 */
	public LocationPollingCommand(boolean activate, int durationMinutes, int scanDurationSeconds, int pauseSeconds) {
		this.activate = activate;
		this.durationMinutes = durationMinutes;
		this.scanDurationSeconds = scanDurationSeconds;
		this.pauseSeconds = pauseSeconds;
	}

	public long getScanDurationMs() {
		// The minimum is 1500 ms. For example, 1 s or a negative value gives 1500, and 6 s gives
		// 6000.
		return Math.max(scanDurationSeconds * 1000L, 1500);
	}

	public long getPauseDurationMs() {
		return Math.max(pauseSeconds * 1000L, 1500);
	}

	@Override
	public String toString() {
		return "LocationPollingCommand{" +
				"activate=" + activate +
				", durationMinutes=" + durationMinutes +
				", scanDurationSeconds=" + scanDurationSeconds +
				", pauseSeconds=" + pauseSeconds +
				'}';
	}
}
