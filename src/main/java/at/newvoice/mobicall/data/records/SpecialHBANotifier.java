/*
 * When special HBA features are enabled, posts a high-priority tray notification for each new
 * record. Tapping it opens RecordsActivity with the record's notification ID and a flag to
 * acknowledge all alarms. The record's notification ID is also the tray ID, so a second
 * notification for the same ID replaces the first. Nothing is posted while the features are off.
 */
package at.newvoice.mobicall.data.records;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.ui.records.RecordsActivity;

import ch.newvoice.mobicall.util.Utils;

class SpecialHBANotifier implements IRecordsListener {
	public static final String NOTIFICATION_ID = "HBANotificationID";

	SpecialHBANotifier() {
	}

	@Override
	public void onNewRecord(MSGRecord record) {
		if (!Utils.areSpecialHBAFeaturesEnabled()) {
			return;
		}

		MobiService mobiService = NReceiver.getMobiService();

		Intent intent = new Intent(mobiService, RecordsActivity.class);
		// The extra key is the package name plus "." plus NOTIFICATION_ID, so the activity must
		// build the same key to read it.
		intent.putExtra(mobiService.getPackageName()+"."+NOTIFICATION_ID, record.getNotificationID());
		intent.putExtra("acknowledgeAllAlarms", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The record's notification ID is the request code, so each notification keeps its own
		// PendingIntent and extras.
		PendingIntent appIntent = PendingIntent.getActivity(mobiService, record.getNotificationID(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		String channelId = NApplication.CONTEXT.getSystemNotificationManager().getMobicallServiceNotificationChannelId();
		// Uses the app's service notification channel, for both the builder and setChannelId.
		Notification notification = new NotificationCompat.Builder(mobiService, channelId)
				.setContentTitle(record.getTitle())
				.setContentText(record.getMessage())
				.setSmallIcon(R.drawable.alert)
				.setWhen(record.getTimeStamp())
				.setChannelId(channelId)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setLights(Color.rgb(255, 0, 0), 500, 100)
				.setDefaults(0)
				.setContentIntent(appIntent)
				.build();
		// Turns on the red light set on the builder, 500 ms on and 100 ms off; setDefaults(0) left
		// off the default sound, vibration and lights.
		notification.flags |= NotificationCompat.FLAG_SHOW_LIGHTS;

		NApplication.CONTEXT.getSystemNotificationManager().notify(record.getNotificationID(), notification);
	}

	@Override
	public void onRecordsChanged() {
	}
}
