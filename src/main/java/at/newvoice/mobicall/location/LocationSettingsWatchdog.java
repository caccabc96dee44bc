/*
 * Periodically checks, through the Play services settings client, whether the device's location
 * settings satisfy a high-accuracy location request, and sends a TAE to the server when settings
 * that were correct at some point are now wrong. start() schedules a unique WorkManager job whose
 * worker calls doRunCheck(); runCheckNow() runs the same check on a new thread. doRunCheck()
 * blocks twice: checkSettings() waits for the settings Task listeners, and sendTae() waits for the
 * connection manager's callback. Two shared-preference values link the runs: whether the settings
 * were ever correct, and when the last TAE was sent.
 */
package at.newvoice.mobicall.location;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobicall.model.LocationData;
import at.newvoice.mobicall.net.TaeSendingCallback;

import ch.newvoice.mobicall.log.L;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.TimeUnit;

public class LocationSettingsWatchdog {
	/**
	 * Shared instance used to call start() and runCheckNow(); the check logic itself is static.
	 */
	public static final LocationSettingsWatchdog instance = new LocationSettingsWatchdog();

	private static final String STORAGE_KEY_LAST_TAE_SENT = "locationWatchdog_lastTaeSent";
	private static final String STORAGE_KEY_SETTINGS_WERE_CORRECT_BEFORE = "locationWatchdog_settingsCorrectBefore";

	private static final int LOCATION_SETTINGS_BAD_TAE = 401;

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, so at most one TAE per 24 hours.
	 */
	private static final long MIN_TIME_BETWEEN_TAES_MS = 1000 * 60 * 60 * 24;

	/**
	 * Starts a watchdog to check the location settings regularly. If something is not right, a TAE is send to the
	 * server.
	 */
	public void start() {
		// Check settings every 60 minutes
		WorkManager workManager = WorkManager.getInstance(NApplication.CONTEXT);
		// Runs every 60 minutes, with the first run 30 minutes after scheduling.
		PeriodicWorkRequest periodicWork = new PeriodicWorkRequest.Builder(LocationSettingsCheckWork.class, 60, TimeUnit.MINUTES)
				.setInitialDelay(30, TimeUnit.MINUTES)
				.build();

		// The fixed unique name with KEEP means calling start() again leaves an already scheduled
		// job and its timing unchanged.
		workManager.enqueueUniquePeriodicWork(
				LocationSettingsWatchdog.class.getCanonicalName(),
				ExistingPeriodicWorkPolicy.KEEP,
				periodicWork
		);
	}

	/**
	 * Run the settings check manually.
	 */
	public void runCheckNow() {
		L.d("(LocationSettingsWatchdog) Manually triggered location settings check.");
		// Runs on its own thread because doRunCheck() blocks while waiting for callbacks; the
		// result is discarded, so a failed send here is not retried.
		new Thread(() -> doRunCheck()).start();
	}

	/**
	 * Runs the watchdog logic to check the location settings and send a TAE if needed.
	 *
	 * @return true if everything is fine, false if the check needs to be retried later
	 */
	public static boolean doRunCheck() {
		L.d("(LocationSettingsWatchdog) Running Location Settings check..");
		if (checkSettings()) {
			L.d("(LocationSettingsWatchdog) Location settings are correct!");
			// Marks the settings as correct once, which allows TAEs on later failed checks.
			storeLocationServicesCorrect();
			return true;
		}

		// Settings are not correct! Send a TAE to the server under certain conditions.
		if (wasNeverSetCorrectly()) {
			L.i("(LocationSettingsWatchdog) Location settings are not correct - but also were never correct. Not sending TAE.");
			return true;
		}

		if (lastTaeIsNotDistantEnough()) {
			L.i("(LocationSettingsWatchdog) Not sending TAE: Last TAE is not long enough ago.");
			return true;
		}


		// The timestamp is stored only after a successful send, so a failed send is tried again on
		// the next run.
		if (sendTae()) {
			// Finished.
			storeTaeWasSent();
			return true;
		} else {
			// TAE failed to be send -> retry.
			L.e("(LocationSettingsWatchdog) Could NOT send location settings TAE. Will be checked again.");
			// False makes the scheduled worker return Result.retry().
			return false;
		}
	}

	private static boolean sendTae() {
		L.i("(LocationSettingsWatchdog) Sending Tae...");
		MobiService mobiService = NReceiver.getMobiService();
		if (mobiService == null) {
			L.e("(LocationSettingsWatchdog) Can NOT send TAE: No MobiService running!");
			return false;
		}

		// Index 0 holds the send result and index 1 marks that a callback arrived; the array lets
		// the lambda write to it and also serves as the monitor.
		final boolean[] success = {false, false};

		TaeSendingCallback callback = (state) -> {
			L.i("(LocationSettingsWatchdog) Tae sending status: " + state);
			if (state == TaeSendingCallback.CallbackState.SENT || state == TaeSendingCallback.CallbackState.CONFIRMED) {
				success[0] = true;
			} else if (state == TaeSendingCallback.CallbackState.SENDING_FAILED || state == TaeSendingCallback.CallbackState.REJECTED) {
				success[0] = false;
			}
			// Every callback sets the done flag, so the first reported state of any kind ends the
			// wait, and later callbacks have no effect on the returned value.
			synchronized (success) {
				success[1] = true;
				success.notify();
			}
		};

		mobiService.getConnectionManager().sendTAE(LOCATION_SETTINGS_BAD_TAE, callback, new LocationData());

		// Wait for TAE sending to finish (via callback)
		synchronized (success) {
			try {
				// The loop covers a callback that ran before wait() was reached and also spurious
				// wakeups.
				while (!success[1]) {
					success.wait();
				}
			} catch (InterruptedException e) {
				L.e("(LocationSettingsWatchdog) Waiting for TAE sending interrupted! Assuming not sent.");
				success[0] = false;
			}
		}

		return success[0];
	}

	private static boolean lastTaeIsNotDistantEnough() {
		// Defaults to 0 when no TAE was ever sent, which makes the elapsed time far larger than
		// the minimum.
		long lastTaeTime = NApplication.getApplicationSharedPreferences().getLong(STORAGE_KEY_LAST_TAE_SENT, 0);
		long currentTime = System.currentTimeMillis();
		long timeSinceLastSend = currentTime - lastTaeTime;

		L.d("(LocationSettingsWatchdog) Time since last TAE sent: " + timeSinceLastSend + "ms");
		// Example: last TAE 10 hours ago gives 36,000,000 < 86,400,000, so true and no TAE is
		// sent.
		return timeSinceLastSend < MIN_TIME_BETWEEN_TAES_MS;
	}

	private static void storeTaeWasSent() {
		NApplication.getApplicationSharedPreferences().edit()
				.putLong(STORAGE_KEY_LAST_TAE_SENT, System.currentTimeMillis())
				.apply();
	}

	private static boolean wasNeverSetCorrectly() {
		// Defaults to false until the first check succeeds.
		boolean wasSetCorrectly = NApplication.getApplicationSharedPreferences().getBoolean(STORAGE_KEY_SETTINGS_WERE_CORRECT_BEFORE, false);
		return !wasSetCorrectly;
	}

	private static void storeLocationServicesCorrect() {
		NApplication.getApplicationSharedPreferences().edit()
				.putBoolean(STORAGE_KEY_SETTINGS_WERE_CORRECT_BEFORE, true)
				.apply();
	}

	private static boolean checkSettings() {
		LocationRequest locationRequest = LocationRequest.create()
				.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
				.setInterval(500);

		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
				.addLocationRequest(locationRequest);
		// Affects only how a resolution dialog is shown when the resolvable exception is used
		// later.
		builder.setAlwaysShow(true);

		Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(NApplication.CONTEXT).checkLocationSettings(builder.build());

		// Index 0 holds whether the settings match and index 1 marks completion; both listeners
		// write to it under its monitor.
		final boolean[] successfullyMatches = {false, false};

		task.addOnFailureListener(e -> {
			L.w("(LocationSettingsWatchdog) Location Settings requirements NOT met: " + e);
			// The resolvable exception is handed to the permissions owner so a resolution dialog
			// can be shown later; a successful check clears it again.
			if (e instanceof ResolvableApiException) {
				// Location settings are not satisfied, but this can be fixed by showing the user a dialog.
				NApplication.CONTEXT.getPermissionsOwner().setLocationResolvableExceptionReceived(((ResolvableApiException) e));
			}

			synchronized (successfullyMatches) {
				successfullyMatches[0] = false;
				successfullyMatches[1] = true;
				successfullyMatches.notify();
			}
		});
		task.addOnSuccessListener(locationSettingsResponse -> {
			NApplication.CONTEXT.getPermissionsOwner().setLocationResolvableExceptionReceived(null);
			synchronized (successfullyMatches) {
				successfullyMatches[0] = true;
				successfullyMatches[1] = true;
				successfullyMatches.notify();
			}
		});

		// Wait for result
		synchronized (successfullyMatches) {
			try {
				while (!successfullyMatches[1]) {
					successfullyMatches.wait();
				}
			} catch (InterruptedException e) {
				L.e("(LocationSettingsWatchdog) Location settings check interrupted! Assuming everything is in order..");
				// An interrupted wait counts as correct settings, so doRunCheck() stores the
				// "correct" flag and sends no TAE.
				successfullyMatches[0] = true;
			}
		}
		return successfullyMatches[0];
	}

	/**
	 * Worker that WorkManager runs for the periodic job, off the main thread.
	 */
	public static class LocationSettingsCheckWork extends Worker {
		public LocationSettingsCheckWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
			super(context, workerParams);
		}

		@NonNull
		@Override
		public Result doWork() {
			L.d("(LocationSettingsWatchdog) Running scheduled check");
			boolean success = doRunCheck();

			// Retry applies WorkManager's backoff; every outcome except a failed send, including
			// skipped TAEs, counts as success.
			return success ? Result.success() : Result.retry();
		}
	}

}
