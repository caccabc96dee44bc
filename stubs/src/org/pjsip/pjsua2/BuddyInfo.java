package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's BuddyInfo: a plain value holder (getters and setters only). */
public class BuddyInfo
{
    private String uri;
    public String getUri() { return uri; }
    public void setUri(String v) { uri = v; }
    private pjsip_evsub_state subState;
    public pjsip_evsub_state getSubState() { return subState; }
    public void setSubState(pjsip_evsub_state v) { subState = v; }
    private PresenceStatus presStatus;
    public PresenceStatus getPresStatus() { return presStatus; }
    public void setPresStatus(PresenceStatus v) { presStatus = v; }
}
