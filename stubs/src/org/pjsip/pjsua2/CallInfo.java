/*
 * This CallInfo has fewer fields than pjsua2's: among others, the account id, the SIP Call-ID, the
 * state text and the total duration are missing.
 */
package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's CallInfo: a plain value holder (getters and setters only). */
public class CallInfo
{
    private int id;
    public int getId() { return id; }
    public void setId(int v) { id = v; }
    private pjsip_role_e role;
    public pjsip_role_e getRole() { return role; }
    public void setRole(pjsip_role_e v) { role = v; }
    private String localUri;
    public String getLocalUri() { return localUri; }
    public void setLocalUri(String v) { localUri = v; }
    private String remoteUri;
    public String getRemoteUri() { return remoteUri; }
    public void setRemoteUri(String v) { remoteUri = v; }
    private String remoteContact;
    public String getRemoteContact() { return remoteContact; }
    public void setRemoteContact(String v) { remoteContact = v; }
    private pjsip_inv_state state;
    public pjsip_inv_state getState() { return state; }
    public void setState(pjsip_inv_state v) { state = v; }
    private pjsip_status_code lastStatusCode;
    public pjsip_status_code getLastStatusCode() { return lastStatusCode; }
    public void setLastStatusCode(pjsip_status_code v) { lastStatusCode = v; }
    private String lastReason;
    public String getLastReason() { return lastReason; }
    public void setLastReason(String v) { lastReason = v; }
    private long remVideoCount;
    public long getRemVideoCount() { return remVideoCount; }
    public void setRemVideoCount(long v) { remVideoCount = v; }
    private CallMediaInfoVector media;
    public CallMediaInfoVector getMedia() { return media; }
    public void setMedia(CallMediaInfoVector v) { media = v; }
    private TimeVal connectDuration;
    public TimeVal getConnectDuration() { return connectDuration; }
    public void setConnectDuration(TimeVal v) { connectDuration = v; }
}
