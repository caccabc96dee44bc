package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's AccountSipConfig: a plain value holder (getters and setters only). */
public class AccountSipConfig
{
    private final AuthCredInfoVector authCreds = new AuthCredInfoVector();
    public AuthCredInfoVector getAuthCreds() { return authCreds; }
    private StringVector proxies = new StringVector();
    public StringVector getProxies() { return proxies; }
    public void setProxies(StringVector v) { proxies = v; }
}
