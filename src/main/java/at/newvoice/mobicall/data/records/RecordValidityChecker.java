/*
 * Marks unanswered escalation records as no response once their validity ends, using one job on
 * the main thread that schedules itself again. Each records change posts the job. Each run cancels
 * pending copies, passes expired unanswered records to RecordsOwner.markRecordsAsNoResponse, and
 * schedules the next run just after the earliest remaining validity end. When no valid unanswered
 * record is left, nothing is scheduled until the next change.
 */
package at.newvoice.mobicall.data.records;

import android.os.Handler;
import android.os.Looper;

import at.newvoice.mobicall.records.MSGRecord;

import ch.newvoice.mobicall.log.L;

import java.util.ArrayList;

class RecordValidityChecker implements IRecordsListener {
	Handler mainThreadHandler = new Handler(Looper.getMainLooper());

	Runnable checkJob = this::runCheck;

	final RecordsOwner recordsOwner;

	RecordValidityChecker(RecordsOwner recordsOwner) {
		this.recordsOwner = recordsOwner;
	}

	@Override
	public void onNewRecord(MSGRecord record) {
	}

	@Override
	public void onRecordsChanged() {
		mainThreadHandler.postDelayed(checkJob, 1);
	}

	private void runCheck() {
		L.d("Running validity check...");

		// Removes copies posted by repeated onRecordsChanged calls, so only one run stays pending.
		mainThreadHandler.removeCallbacks(checkJob);

		ArrayList<MSGRecord> noLongerValidRecords = new ArrayList<>();

		long nextCheckAt = Long.MAX_VALUE;
		ArrayList<MSGRecord> unAnsweredRecords = getUnAnsweredRecords();
		for (MSGRecord record : unAnsweredRecords) {
			if (record.isStillValid()) {
				nextCheckAt = Math.min(nextCheckAt, record.getValidEndTimeStamp());
			} else {
				noLongerValidRecords.add(record);
			}
		}

		L.h("Setting and notifying " + noLongerValidRecords.size() + " alarms as no longer valid!");
		// Called even when the list is empty.
		recordsOwner.markRecordsAsNoResponse(noLongerValidRecords);

		if (nextCheckAt == Long.MAX_VALUE) {
			L.d("Not scheduling next check: No unanswered, still valid record left");
			return;
		}

		// Turns the absolute end time into a delay, plus 1 ms so the record has expired when the
		// check runs: an end 5000 ms away gives 5001, and an end already past gives 1.
		nextCheckAt = Math.max(0, nextCheckAt - System.currentTimeMillis()) + 1;
		mainThreadHandler.postDelayed(checkJob, nextCheckAt);
	}

	private ArrayList<MSGRecord> getUnAnsweredRecords() {
		ArrayList<MSGRecord> unAnsweredRecords = new ArrayList<>();

		// Only the entries in each record's escalation list are collected.
		for (MSGRecord parentRecord : recordsOwner.getRecordsData().getAllRecords()) {
			// escalation handling:
			for (MSGRecord escalation : recordsOwner.getRecordsData().getEscalations(parentRecord)) {
				if (!escalation.isUnAnswered()) {
					continue;
				}
				unAnsweredRecords.add(escalation);
			}
		}

		L.i("Unanswered records: " + unAnsweredRecords.size());

		return unAnsweredRecords;
	}
}
