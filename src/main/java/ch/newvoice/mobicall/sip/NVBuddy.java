/*
 * Presence buddy that keeps its BuddyConfig and hands each pjsua2 buddy-state callback to the
 * observer, which can then read getStatusText for display.
 */
package ch.newvoice.mobicall.sip;

import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.BuddyInfo;
import org.pjsip.pjsua2.pjsip_evsub_state;
import org.pjsip.pjsua2.pjsua_buddy_status;

public class NVBuddy extends Buddy
{
    public BuddyConfig cfg;
    private NVSIPEventObserver observer;

    NVBuddy(BuddyConfig cfg, NVSIPEventObserver o)
    {
	this.cfg = cfg;
	this.observer = o;
    }
	

    /**
     * Maps presence to a label: "?" if getInfo throws, "" unless the subscription is active,
     * otherwise the remote status text (or "Online" when it is blank), "Offline" or "Unknown".
     */
    String getStatusText()
    {
	BuddyInfo bi;
	String status;
	try {
	    bi = getInfo();
	} catch (Exception e) {
	    return "?";
	}
	if (bi.getSubState() == pjsip_evsub_state.PJSIP_EVSUB_STATE_ACTIVE) {
	    if (bi.getPresStatus().getStatus() == pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE) {
		status = bi.getPresStatus().getStatusText();
		if (status == null || status.length() == 0) {
		    status = "Online";
		}
	    } else if (bi.getPresStatus().getStatus() == pjsua_buddy_status.PJSUA_BUDDY_STATUS_OFFLINE) {
		status = "Offline";
	    } else {
		status = "Unknown";
	    }
	    
	} else {
	    status = "";
	}
	return status;
    }

    @Override
    public void onBuddyState() {
	observer.notifyBuddyState(this);
    }

}
