/*
 * Opens PopUpActivity for each new record and passes the record's notification ID as the
 * "MSGRESPONSE" extra. No pop-up opens when special HBA features are on, or when a pop-up that can
 * show a list is already open.
 */
package at.newvoice.mobicall.data.records;

import android.content.Context;
import android.content.Intent;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.ui.PopUpActivity;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.Utils;

class NewRecordPopUpLauncher implements IRecordsListener {
	@Override
	public void onNewRecord(MSGRecord record) {
		if (Utils.areSpecialHBAFeaturesEnabled()) {
			L.i("Not launching pop-up for record " + record + ": Special HBA features active.");
			return;
		}

		if (PopUpActivity.isPopUpActivityShowing && PopUpActivity.canShowList()) {
			L.i("Not launching new pop-up for record " + record + ": Updatable pop-up already showing");
			return;
		}

		// Uses the running MobiService as the context and falls back to the application context;
		// neither is an activity, so FLAG_ACTIVITY_NEW_TASK is added below.
		Context context = NReceiver.getMobiService();
		if (context == null) {
			context = NApplication.CONTEXT;
		}

		Intent intent = new Intent(context, PopUpActivity.class);
		intent.putExtra("MSGRESPONSE", record.getNotificationID());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public void onRecordsChanged() {
	}
}
