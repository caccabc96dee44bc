package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's AccountPresConfig: a plain value holder (getters and setters only). */
public class AccountPresConfig
{
    private boolean publishEnabled;
    public boolean getPublishEnabled() { return publishEnabled; }
    public void setPublishEnabled(boolean v) { publishEnabled = v; }
}
