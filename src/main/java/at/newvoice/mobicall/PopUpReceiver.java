/*
 * Acts for the BasicPopUp given through setPopUpActivity, which must be set before a broadcast
 * arrives. The action MANDOWN_RECOVERED, in any letter case, finishes the popup. Any other action
 * refills the popup with the long-lie reminder texts.
 */
package at.newvoice.mobicall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PopUpReceiver extends BroadcastReceiver {
	BasicPopUp myActivity = null;

	public PopUpReceiver() {
		super();
	}

	public void setPopUpActivity (BasicPopUp popact) {
		myActivity = popact;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equalsIgnoreCase("MANDOWN_RECOVERED")){
			// close dialog if service indicates we are okay
			myActivity.finish();
		}
		else {
		// indicate reminder
			myActivity.updateFields(R.string.man_down_nr_act_longlie_msg,
				R.string.man_down_nr_act_longlie_title, R.string.man_down_nr_act_longlie_act_title);
		}
	}
}
