/*
 * Receives push messages and keeps the device's push token delivered to the server. Incoming data
 * maps are turned into JSON text, parsed by FcmMessage and dispatched by type to broadcasts,
 * activities or the location polling receiver. Token handling runs as one shared job on a
 * main-thread handler: it fetches the token, stores it in shared preferences and hands it to
 * MobiService. The job reschedules itself with a delay whenever one of these steps cannot go
 * ahead.
 */
package ch.newvoice.mobicall.fcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import org.json.JSONObject;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobicall.locationPolling.LocationPollingCommandReceiver;
import at.newvoice.mobicall.ui.BlankActivity;
import at.newvoice.mobicall.ui.records.RecordsActivity;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.DeviceUtils;
import ch.newvoice.mobicall.util.Utils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FcmMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MCALL";

	public static final String FCM_TOKEN_KEY = "fcm_token";

	/**
	 * Handler on the main looper, so the token job is queued on the main thread and its pending
	 * copy can be found again by removeCallbacks.
	 */
	private static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
	private static final Runnable tokenRefreshJob = () -> {
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(task -> {
					// A failed or empty token request is retried after 1 s.
					if (!task.isSuccessful() || task.getResult() == null) {
						L.w("Could not get FCM token! Task failed. Rescheduling");
						scheduleTokenRefreshJob(1000);
						return;
					}

					final String token = task.getResult();
					L.i("New token loaded from FCM: " + token);

					// The token is saved before the service checks, so preferences hold the latest
					// token even while the upload still has to wait.
					SharedPreferences.Editor editor = NApplication.getApplicationSharedPreferences().edit();
					editor.putString(FCM_TOKEN_KEY, token);
					editor.apply();

					MobiService mobiService = NReceiver.getMobiService();

					if (mobiService == null) {
						L.w("Could not upload FCM token: No mobiService! Rescheduling");
						scheduleTokenRefreshJob(5000);
						return;
					} else if (!mobiService.isConnectedToAnyServer()) {
						L.w("Could not upload FCM token: mobiService is not connected to any server! Rescheduling");
						// Waits 5 s while the service is still trying to connect, and 20 s when it
						// is not trying at all.
						scheduleTokenRefreshJob(mobiService.isTryToConnectToAnyServer() ? 5000 : 20000);
						return;
					}

					// Now that all checks are done, send the token off to Mobicall on a background thread.
					new Thread(() -> {
						// Runs off the main thread; false only means sending could not be started,
						// so the job is retried after 2 s, while true ends the retry loop.
						boolean sendingTriggered = mobiService.sendFCMTokenToMobicall(token);
						if (!sendingTriggered) {
							L.w("Could not upload FCM token: Could not trigger sending! Rescheduling ...");
							scheduleTokenRefreshJob(2000);
						}
					}).start();

				});

	};


	@SuppressWarnings("unused")
	public static void refreshAndSendToken() {
		// A 1 ms delay queues the job almost at once but still goes through the handler, replacing
		// any pending retry.
		scheduleTokenRefreshJob(1);
	}

	private static void scheduleTokenRefreshJob(long delay) {
		// Removing first keeps at most one queued job, so a new request resets the delay, e.g. a
		// pending 20 s retry becomes 1 ms.
		mainThreadHandler.removeCallbacks(tokenRefreshJob);
		mainThreadHandler.postDelayed(tokenRefreshJob, delay);
	}


	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);

		//This function doesn't GUARANTEE the token is actually UPLOADED. It merely calls sendFCMTokenToMobicall, if possible.
		scheduleTokenRefreshJob(1);

		L.i(TAG, "New token received through onNewToken: " + token);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		L.h("--Push RECEIVED (FCM):  " + remoteMessage);
		final Map<String, String> data = remoteMessage.getData();
		// Builds the JSON text from the data map, e.g. keepalive=1 becomes {"keepalive":"1"}.
		final String content = new JSONObject(data).toString();
		final int size = data.size();
		L.h("--Data From Push Message (FCM)--\n" + content);

		// Messages that carry no data entries are ignored.
		if (size <= 0) {
			return;
		}

		// Without an application context the payload is handed to RecordsActivity as an extra and
		// is not processed here.
		if (NApplication.CONTEXT == null) {
			L.e("No App Context running. There's some serious life cycle issue going on. Attempting some half-baked fallback...");
			Intent intent = new Intent(this, at.newvoice.mobicall.ui.records.RecordsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction("at.newvoice.mobicall.NEW_FCM_MESSAGE");
			intent.putExtra("NEW_FCM_MESSAGE_KEY", content);
			startActivity(intent);

			return;
		} else if (!NApplication.isMobiServiceStarted()) {
			L.h("NO MobiService running yet. Attempting to start one ...");
			Intent intent = new Intent(this, at.newvoice.mobicall.ui.records.RecordsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction("at.newvoice.mobicall.NEW_FCM_MESSAGE");
			intent.putExtra("NEW_FCM_MESSAGE_KEY", content);
			startActivity(intent);
		}

		// FcmMessage.from parses the data map as JSON, e.g. {"alert":"text"}.
		processFcmMessage(this, content);
	}

	public static void processFcmMessage(Context context, String message) {
		FcmMessage parsedMessage = FcmMessage.from(message);

		// UNKNOWN covers parse errors and payloads with no known key.
		switch (parsedMessage.messageType) {
			case KEEP_ALIVE:

				// A keep-alive opens BlankActivity only when the phone is locked and otherwise has
				// no effect.
				if (DeviceUtils.isPhoneLocked(context)) {
					Intent intent = new Intent(context, BlankActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}

				break;
			case NEW_ALARM:

				L.h(TAG, "Alarm broadcast received!");
				// The broadcast gets a string array holding the key name and the alert text.
				Utils.broadCastAction("NV3G_POPUP_OVER_FCM", new String[]{"nv3gpopup", parsedMessage.message});
				break;
			case STATUS_UPDATE:
				Utils.broadCastAction("at.newvoice.mobicall.ALARM_STATUS_UPDATE_OVER_FCM", new String[]{"fcmStatusUpdate", parsedMessage.message});
				break;
			case SURVEY_MODE:

				// The raw JSON text is passed on, since survey messages keep the whole payload.
				LocationPollingCommandReceiver.sendLocationPollingCommandBroadcast(context, parsedMessage.message);
				break;
			case SEND_LOG:
				Utils.broadCastAction("NV_APPLICATION_LOGS");
				break;

			case UNKNOWN:
				//intentionally blank
				break;
		}
	}

}
