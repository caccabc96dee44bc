package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's AccountRegConfig: a plain value holder (getters and setters only). */
public class AccountRegConfig
{
    private String registrarUri = "";
    public String getRegistrarUri() { return registrarUri; }
    public void setRegistrarUri(String v) { registrarUri = v; }
    private long timeoutSec = 300;
    public long getTimeoutSec() { return timeoutSec; }
    public void setTimeoutSec(long v) { timeoutSec = v; }
}
