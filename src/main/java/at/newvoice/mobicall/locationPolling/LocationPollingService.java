/*
 * Runs repeated combined BLE beacon and location scans on a main-thread Handler, using whichever
 * configuration is active: a local command, a push command from the receiver, or one built from
 * two shared preferences. Each iteration runs startScanning(), which posts finishIteration() after
 * the scan duration; finishIteration() sends a location update and calls scheduleNextScan(), which
 * posts the next start. mIsRunningScan stops any scheduling while a scan is in progress. Expired
 * configurations are dropped only when getActiveConfiguration() is called.
 */
package at.newvoice.mobicall.locationPolling;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobicall.location.LocationService;

import ch.newvoice.mobicall.beacon.androidApi.AndroidApiBeaconService;
import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.wrapper.nvContextWrapper;

import java.util.Locale;

/**
 * This manages the {@link LocationPollingCommand}s from push messages and local settings and keeps track of what to
 * do with them.
 */
public class LocationPollingService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String SERVICE_NOTIFICATION_CHANNEL_ID = "site_survey_notifications";
	private static final String SERVICE_NOTIFICATION_CHANNEL_NAME = "Site Survey Notifications";

	private static final int WAKE_LOCK_NOTIFICATION_ID = 9009;
	private static final long MAX_SCANNING_DURATION_MS = 20000;

	private static final String LOG_TAG = "MCALL";
	/**
	 * Set in onCreate() and cleared in onDestroy(), so it is null while the service is not
	 * running.
	 */
	private static LocationPollingService INSTANCE;

	private NotificationManager mNotificationManager = null;

	private final LocationPollingCommandReceiver mCommandReceiver = new LocationPollingCommandReceiver(this);

	/**
	 * Lowest priority; it comes from preferences and never expires.
	 */
	@Nullable
	private Configuration mSettingsConfiguration;
	@Nullable
	private Configuration mPushConfiguration;
	@Nullable
	private Configuration mLocalConfiguration;

	/**
	 * All scan jobs are posted here and run on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mIsRunningScan = false;
	/**
	 * Starts at 0, so the first computed delay is far in the past and is raised to the 10 ms
	 * minimum.
	 */
	private long mLastScanEnd = 0;
	/**
	 * Fixed Runnable instances so removeCallbacks() can cancel exactly these pending jobs.
	 */
	private final Runnable scanStartJob = this::startScanning;
	private final Runnable iterationFinishJob = this::finishIteration;

	public static LocationPollingService getInstance() {
		return INSTANCE;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		INSTANCE = this;
		configFromSharedPreferences();

		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(SERVICE_NOTIFICATION_CHANNEL_ID,
					SERVICE_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setShowBadge(false);

			mNotificationManager.createNotificationChannel(notificationChannel);
		}

		mCommandReceiver.register();
	}

	@Override
	public int onStartCommand(@Nullable Intent startIntent, int flags, int startId) {
		super.onStartCommand(startIntent, flags, startId);
		L.d(LOG_TAG, "LocationPollingService started");

		// Can be started by the system if necessary
		return START_STICKY;
	}

	public void cleanup() {
		mNotificationManager.cancelAll();

		mCommandReceiver.unregister();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		INSTANCE = null;

		L.d(LOG_TAG, "LocationPollingService service destroyed");
		// Drops pending jobs so no scan starts after the service is destroyed.
		mHandler.removeCallbacks(scanStartJob);
		mHandler.removeCallbacks(iterationFinishJob);
		NApplication.getApplicationSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		cleanup();

		if (mNotificationManager != null) {
			mNotificationManager.cancel(WAKE_LOCK_NOTIFICATION_ID);
		}

		stopForeground(true);
	}

	private void configFromSharedPreferences() {
		SharedPreferences preferences = NApplication.getApplicationSharedPreferences();
		preferences.registerOnSharedPreferenceChangeListener(this);
		readConfigurationFromSharedPreferences(preferences);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only these two keys change the settings-based configuration.
		if (!"cbPollPosition".equals(key) && !"uiPollPositionInterval".equals(key)) {
			return;
		}
		readConfigurationFromSharedPreferences(sharedPreferences);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(nvContextWrapper.wrap(newBase, new Locale(nvContextWrapper.getLanguage())));
	}

	// --------------------------------
	// Configs

	private void readConfigurationFromSharedPreferences(SharedPreferences sharedPreferences) {
		boolean isActive = sharedPreferences.getBoolean("cbPollPosition", false);

		int configuredIntervalSeconds;
		try {
			// An unset value gives 240 seconds; a value that cannot be parsed falls back to 10
			// seconds.
			configuredIntervalSeconds = Integer.parseInt(sharedPreferences.getString("uiPollPositionInterval", "240"));
		} catch (Exception e) {
			L.e(LOG_TAG, "Could not read poll interval: " + e + ". Using fallback.");
			configuredIntervalSeconds = 10;
		}

		final int intervalSec = configuredIntervalSeconds;

		if (!isActive) {
			// Stop!
			mSettingsConfiguration = null;
		} else {
			// The interval becomes the scan duration with a fixed 5 s pause; the duration argument
			// has no effect because the end time below never passes.
			LocationPollingCommand configurationCommand = new LocationPollingCommand(
					true,
					Integer.MAX_VALUE,
					intervalSec,
					5
			);
			mSettingsConfiguration = new Configuration(
					configurationCommand,
					Long.MAX_VALUE
			);
		}

		scheduleNextScan();
	}

	public void onNewPushPollingCommand(LocationPollingCommand command) {
		if (!command.activate) {
			// Disable push-based polling
			mPushConfiguration = null;
			// Clearing the flag and both jobs abandons a scan in progress without
			// finishIteration(), so the call below may start a fresh one from a remaining
			// configuration.
			mIsRunningScan = false;
			mHandler.removeCallbacks(iterationFinishJob);
			mHandler.removeCallbacks(scanStartJob);
			L.i(LOG_TAG, "STOP command received");
		} else {
			// The long cast prevents int overflow: 525,600 minutes times 60,000 is about 3.2e10
			// ms, which does not fit in an int.
			long end = System.currentTimeMillis() + ((long) command.durationMinutes * 60 * 1000);
			mPushConfiguration = new Configuration(command, end);
		}

		scheduleNextScan();
	}

	public void onNewLocalPollingCommand(LocationPollingCommand command) {
		if (command.activate) {
			long end = System.currentTimeMillis() + ((long) command.durationMinutes * 60 * 1000);
			mLocalConfiguration = new Configuration(command, end);
		} else {
			mLocalConfiguration = null;
		}

		scheduleNextScan();
	}

	private void scheduleNextScan() {
		if (mIsRunningScan) {
			// Next is scheduled when the scan finishes.
			return;
		}

		Configuration active = getActiveConfiguration();
		if (active != null) {
			scheduleNextScan(active);
		}
	}

	private void scheduleNextScan(@NonNull Configuration config) {
		long scanDurationMs = config.command.getScanDurationMs();
		long pauseDurationMs = config.command.getPauseDurationMs();

		// Example: a 6000 ms scan and a 3000 ms pause give 9000; subtracting the 6000 ms scan puts
		// the next start 3000 ms after the last scan ended.
		final long iterationTime = scanDurationMs + pauseDurationMs;

		// Consider the time we take for scanning.
		final long time = mLastScanEnd + iterationTime;
		final long finalTime = time - Math.min(scanDurationMs, MAX_SCANNING_DURATION_MS);

		final long now = System.currentTimeMillis();
		long delay = finalTime - now;
		// A start time already in the past fires after 10 ms.
		delay = Math.max(10, delay);

		// Removing first keeps at most one pending start.
		mHandler.removeCallbacks(scanStartJob);
		mHandler.postDelayed(scanStartJob, delay);
	}

	@Nullable
	private Configuration getActiveConfiguration() {
		// Local beats push, and push beats settings; expired ones are set to null here.
		if (mLocalConfiguration != null) {
			// Prioritize local commands
			if (System.currentTimeMillis() <= mLocalConfiguration.endTime) {
				return mLocalConfiguration;
			} else {
				mLocalConfiguration = null;
			}
		}

		if (mPushConfiguration != null) {
			// Prioritize push requests
			if (System.currentTimeMillis() <= mPushConfiguration.endTime) {
				return mPushConfiguration;
			} else {
				mPushConfiguration = null;
			}
		}

		// Fall back to basic settings-based location polling
		return mSettingsConfiguration;
	}

	private void startScanning() {
		mIsRunningScan = true;
		L.i(LOG_TAG, "polling SCAN STARTED");

		Configuration activeConfiguration = getActiveConfiguration();
		// The 5000 ms fallbacks apply when no configuration is active at start time.
		long scanDurationMs = activeConfiguration != null ? activeConfiguration.command.getScanDurationMs() : 5000L;
		long pauseDurationMs = activeConfiguration != null ? activeConfiguration.command.getPauseDurationMs() : 5000L;

		// Enforce maximum scan duration
		scanDurationMs = Math.min(scanDurationMs, MAX_SCANNING_DURATION_MS);

		startLocationScanning(scanDurationMs, pauseDurationMs);

		// Right after the scan finishes, schedule the next scan iteration
		mHandler.postDelayed(iterationFinishJob, scanDurationMs);
	}

	private void startLocationScanning(long scanDurationMs, long pauseDurationMs) {
		long searchDuration = scanDurationMs;
		// Example: scan 1500 and pause 1500 grow the search to 4500, then to 7500, where 7500 +
		// 1450 > 6000 stops; the BLE scan then runs for 7900 ms.
		while (searchDuration + pauseDurationMs - 50 <= 6000) {
			// Stretch the beacon search over several iterations until it lasts longer than about 6 seconds
			searchDuration += scanDurationMs + pauseDurationMs;
		}

		// Start the BLE scan
		AndroidApiBeaconService beaconService = AndroidApiBeaconService.getInstance();
		if (beaconService != null) {
			beaconService.scan(searchDuration + 400, null);
		} else {
			L.e("Beacon service not available! Can not include beacon data!");
		}

		// Start the location scan
		LocationService.triggerCurrentLocationRefresh();
		LocationService locationService = LocationService.getInstance();
		if (locationService != null) {
			// The location fetch uses only the (capped) scan duration, not the extended beacon
			// search.
			locationService.fetchLocationForDuration(scanDurationMs);
		} else {
			L.e("Location service not available! Can not include location data!");
		}
	}

	private void finishIteration() {
		mIsRunningScan = false;
		// The base time that scheduleNextScan() uses to compute the next delay.
		mLastScanEnd = System.currentTimeMillis();

		L.i("polling SCAN FINISHED");
		NReceiver.getMobiService().sendLocationUpdate();

		// Log summary if possible
		AndroidApiBeaconService beaconService = AndroidApiBeaconService.getInstance();
		if (beaconService != null && beaconService.getRecentBeacons().size() > 0) {
			beaconService.logScanSummary();
		}

		// Schedule the next scan - yields no scan if we were stopped in the meantime
		scheduleNextScan();
	}

	// --------------------------------
	// Binding

	@Override
	public IBinder onBind(Intent intent) {
		// Not used - we are a local control service
		return null;
	}

	/**
	 * Pairs a command with the absolute end time in epoch milliseconds after which it is dropped.
	 */
	private static class Configuration {
		final long endTime;
		final LocationPollingCommand command;

		private Configuration(LocationPollingCommand command, long endTime) {
			this.endTime = endTime;
			this.command = command;
		}
	}

}
