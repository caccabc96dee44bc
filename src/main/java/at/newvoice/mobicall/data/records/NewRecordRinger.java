/*
 * On each records change, decides which alarms should ring: active unread alarms that are not
 * acknowledged and are still valid. If none remain, ringing and vibration stop; otherwise one
 * alarm is chosen and MobiService rings for it. Nothing happens while MobiService is not running.
 * playLoudSpeakerMessage is separate and plays a stored .wav file for one record's alarm key.
 */
package at.newvoice.mobicall.data.records;

import android.net.Uri;
import android.text.TextUtils;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobicall.net.ConnectionManager;
import at.newvoice.mobicall.records.MSGRecord;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.DeviceUtils;

import java.io.File;
import java.util.Vector;

class NewRecordRinger implements IRecordsListener {

	private final RecordsOwner recordsOwner;

	NewRecordRinger(RecordsOwner recordsOwner) {
		this.recordsOwner = recordsOwner;
	}

	@Override
	public void onNewRecord(MSGRecord record) {
	}

	@Override
	public void onRecordsChanged() {
		updateRinging();
	}

	private void updateRinging() {
		Vector<MSGRecord> allActiveAlarms = recordsOwner.getAllActiveUnreadAlarms();
		Vector<MSGRecord> allRingingAlarms = new Vector<>();
		for (MSGRecord record : allActiveAlarms) {
			if (!record.isAcknowledged() && record.isStillValid()) {
				allRingingAlarms.add(record);
			}
		}

		MobiService mobiService = NReceiver.getMobiService();
		// Returns without changing any ringing state when the service is not running.
		if (mobiService == null) {
			return;
		}

		if (allRingingAlarms.isEmpty()) {
			// no alerts -> stop ringing and vibration
			mobiService.stopRingAndVibration();
		} else {
			// alerts available -> ring for only one alert
			MSGRecord recordToRingFor = chooseTopPriorityAlarm(allRingingAlarms);

			// start ringing and vibration
			mobiService.startRingAndVibration(recordToRingFor);
		}
	}

	/**
	 * Needs a non-empty list, which updateRinging checks first. Returns the first alarm whose
	 * ringtone is set and does not contain ".caf", else the first alarm; for ringtones [null,
	 * "a.caf", "b.mp3"] it picks the third.
	 */
	private MSGRecord chooseTopPriorityAlarm(Vector<MSGRecord> alarms) {
		for (MSGRecord record : alarms) {
			// Note: The first record with a ringtone that is set and not a .caf file is top priority
			String ringtone = record.getClientRingtone();
			if (!TextUtils.isEmpty(ringtone) && !ringtone.contains(".caf")) {
				return record;
			}
		}

		return alarms.get(0);
	}
	
	public boolean playLoudSpeakerMessage(MSGRecord recordToRingFor) {
		// The repeat count comes from the preference "rep_" plus the alarm key, 0 if unset. The
		// method returns false, and plays nothing, when STORAGE_PATH plus the alarm key plus
		// ".wav" does not exist.
		int repetition = NApplication.getApplicationSharedPreferences().getInt("rep_" + recordToRingFor.getAlarmKey(), 0);
		L.d("Number of loops " + repetition);
		String fullpath = ConnectionManager.STORAGE_PATH + recordToRingFor.getAlarmKey() + ".wav";
		if (new File(fullpath).exists()) {
			DeviceUtils.unmutePhone(NApplication.CONTEXT);
			NReceiver.getMobiService().playSoundRepeating(Uri.parse(fullpath), repetition);
			NReceiver.getMobiService().activateRingtoneCountDown(recordToRingFor);
			return true;
		}
		
		return false;
	}
}
