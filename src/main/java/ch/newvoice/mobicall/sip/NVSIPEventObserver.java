/*
 * Callback contract for SIP events; NVBuddy and NVSIPCall call it from their pjsua2 callbacks
 * rather than acting on the UI themselves.
 */
package ch.newvoice.mobicall.sip;

import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * A interface to be implemented for SIP events
 */
public interface NVSIPEventObserver
{

    void notifyRegState(pjsip_status_code registrationCode, String statusText, int expiration);
    void notifyIncomingCall(NVSIPCall call);
    void notifyCallState(NVSIPCall call);
    void notifyCallMediaState(NVSIPCall call);
    void notifyCallReplaced(int newCallId);
    void notifyIncomingMessage(OnInstantMessageParam prm);
    void notifyBuddyState(NVBuddy buddy);
    void askPermissionToTransferVideo();
    void notifyToastMessage(String msg);
    /**
     * Receives the transfer destination NVSIPCall saved, once that call disconnects; the plain
     * call-state notice is skipped in that case.
     */
    void notifyCallTransfered(String remoteURI);
}
