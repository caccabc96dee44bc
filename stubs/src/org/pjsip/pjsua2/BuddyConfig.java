package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's BuddyConfig: a plain value holder (getters and setters only). */
public class BuddyConfig
{
    private String uri = "";
    public String getUri() { return uri; }
    public void setUri(String v) { uri = v; }
    private boolean subscribe;
    public boolean getSubscribe() { return subscribe; }
    public void setSubscribe(boolean v) { subscribe = v; }
}
