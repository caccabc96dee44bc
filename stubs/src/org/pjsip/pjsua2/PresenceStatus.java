/*
 * Holds a buddy's presence; unlike pjsua2's class, this stub has no rpidId member.
 */
package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's PresenceStatus: a plain value holder (getters and setters only). */
public class PresenceStatus
{
    private pjsua_buddy_status status = pjsua_buddy_status.PJSUA_BUDDY_STATUS_UNKNOWN;
    public pjsua_buddy_status getStatus() { return status; }
    public void setStatus(pjsua_buddy_status v) { status = v; }
    private String statusText = "";
    public String getStatusText() { return statusText; }
    public void setStatusText(String v) { statusText = v; }
    private pjrpid_activity activity = pjrpid_activity.PJRPID_ACTIVITY_UNKNOWN;
    public pjrpid_activity getActivity() { return activity; }
    public void setActivity(pjrpid_activity v) { activity = v; }
    private String note = "";
    public String getNote() { return note; }
    public void setNote(String v) { note = v; }
}
