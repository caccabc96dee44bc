package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's AccountInfo: a plain value holder (getters and setters only). */
public class AccountInfo
{
    private int id;
    public int getId() { return id; }
    public void setId(int v) { id = v; }
    private String uri;
    public String getUri() { return uri; }
    public void setUri(String v) { uri = v; }
    private boolean regIsActive;
    public boolean getRegIsActive() { return regIsActive; }
    public void setRegIsActive(boolean v) { regIsActive = v; }
    private pjsip_status_code regStatus;
    public pjsip_status_code getRegStatus() { return regStatus; }
    public void setRegStatus(pjsip_status_code v) { regStatus = v; }
    private long regExpiresSec;
    public long getRegExpiresSec() { return regExpiresSec; }
    public void setRegExpiresSec(long v) { regExpiresSec = v; }
    private boolean onlineStatus;
    public boolean getOnlineStatus() { return onlineStatus; }
    public void setOnlineStatus(boolean v) { onlineStatus = v; }
}
