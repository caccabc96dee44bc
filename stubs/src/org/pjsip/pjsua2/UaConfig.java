package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's UaConfig: a plain value holder (getters and setters only). */
public class UaConfig
{
    private String userAgent = "";
    public String getUserAgent() { return userAgent; }
    public void setUserAgent(String v) { userAgent = v; }
    private StringVector stunServer = new StringVector();
    public StringVector getStunServer() { return stunServer; }
    public void setStunServer(StringVector v) { stunServer = v; }
    private StringVector nameserver = new StringVector();
    public StringVector getNameserver() { return nameserver; }
    public void setNameserver(StringVector v) { nameserver = v; }
}
