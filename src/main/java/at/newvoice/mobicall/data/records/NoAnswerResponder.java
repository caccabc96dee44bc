package at.newvoice.mobicall.data.records;

import android.os.Handler;
import android.os.Looper;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobicall.net.ConnectionManager;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.xml.outgoing.XmlSimpleMessages;

import ch.newvoice.mobicall.log.L;

/**
 * Sends one "ringing" status per new record after a delay, unless the record has been answered by
 * then.
 */
class NoAnswerResponder implements IRecordsListener {
	private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

	NoAnswerResponder() {
	}

	@Override
	public void onNewRecord(MSGRecord record) {
		// Note: Send a "ringing" message to the server after a delay.

		// Half of the ringing time or half of the remaining validity, whichever is shorter,
		// but at least 5 seconds and at most 90 seconds.
		int ringingTime = record.getRingtoneDuration();
		// An end time that has already passed gives 0 rather than a negative number.
		long secondsUntilNoMoreResponseMakesSenseAnyway = Math.max(0, record.getValidEndTimeStamp() - System.currentTimeMillis()) / 1000L;
		// Example: ringing 60 s and validity 300 s give min(30, 150) = 30. Ringing 4 s gives 2,
		// raised to 5. Ringing 400 s and validity 1000 s give 200, capped at 90.
		long secondsUntilSendingRingingMessage = Math.min(Math.max(Math.min(ringingTime / 2, secondsUntilNoMoreResponseMakesSenseAnyway / 2), 5), 90);

		// Random extra delay (range 0-2 seconds) so that different alarms starting at the same
		// time are not answered at the same moment.
		int extraCollissionPrevtention = (int)(Math.random() * 3);

		L.d("Scheduling 'ringing' message in " + (secondsUntilSendingRingingMessage + extraCollissionPrevtention)
				+ " seconds. RingDuration " + record.getRingtoneDuration() + "s, validity: " + secondsUntilNoMoreResponseMakesSenseAnyway + "s");

		// The total delay therefore lies between 5 and 92 seconds.
		mainThreadHandler.postDelayed(() -> sendRingingMessage(record), (secondsUntilSendingRingingMessage + extraCollissionPrevtention) * 1000);
	}

	@Override
	public void onRecordsChanged() {
	}

	private void sendRingingMessage(MSGRecord record) {
		// Before actually sending the message, first check that an answer has not been sent in the meantime
		if (!record.isUnAnswered()) {
			L.d("Message is no longer 'unanswered', not sending ringing-stopped-message for " + record);
			return;
		}

		MobiService mobiService = NReceiver.getMobiService();
		// Retries every second for as long as it stays disconnected. The unanswered check above
		// runs again on each retry.
		if (mobiService == null || !mobiService.isConnectedToAnyServer() || mobiService.getConnectionManager() == null) {
			L.w("Not connected! Rescheduling sending of 'ringing' answer.");
			mainThreadHandler.postDelayed(() -> sendRingingMessage(record), 1000);
			return;
		}

		L.d("Send message: 'ringing' for " + record);

		ConnectionManager connectionManager = mobiService.getConnectionManager();
		connectionManager.sendMessage(XmlSimpleMessages.createConfirmMessage(connectionManager.getClientID(), record.getJobId(), "StatusUpdate", "ringing", record.getServerName(), String.valueOf(record.getPersonID()), "", record.getDbEntry(), record.getTaskID()));
	}
}
