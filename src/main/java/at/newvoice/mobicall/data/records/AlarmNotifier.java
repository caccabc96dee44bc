/*
 * Posts a tray notification for each new alarm record and cancels it once the record is read. It
 * keeps the notification IDs it has posted; on each records change it looks each ID up through
 * RecordsOwner and cancels and forgets the ones whose record is no longer unread.
 */
package at.newvoice.mobicall.data.records;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.records.MSGRecord;

import ch.newvoice.mobicall.log.L;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

class AlarmNotifier implements IRecordsListener {
	private final Set<Integer> activeNotifications = new HashSet<>();

	private final RecordsOwner recordsOwner;

	AlarmNotifier(RecordsOwner recordsOwner) {
		this.recordsOwner = recordsOwner;
	}

	@Override
	public void onNewRecord(MSGRecord record) {
		activeNotifications.add(record.getNotificationID());

		NApplication.CONTEXT.getSystemNotificationManager().notifyAlarm(record);
	}

	@Override
	public void onRecordsChanged() {
		// Loops over a copy because IDs are removed during the loop.
		for (Integer notificationId : new ArrayList<>(activeNotifications)) {
			MSGRecord record = recordsOwner.getRecordByNotificationID(notificationId);
			// A missing record's ID stays in the set and is looked up again on every later change.
			if (record == null) {
				L.e("Record for notification ID " + notificationId + "no longer present!");
				continue;
			}
			if (record.isUnread()) {
				continue;
			}

			NApplication.CONTEXT.getSystemNotificationManager().cancelNotification(notificationId);
			activeNotifications.remove(notificationId);
			L.i("Tray notification removed for " + record.getJobId());
		}
	}
}
