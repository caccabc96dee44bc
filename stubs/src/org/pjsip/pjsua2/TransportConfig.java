package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's TransportConfig: a plain value holder (getters and setters only). */
public class TransportConfig
{
    private long port;
    public long getPort() { return port; }
    public void setPort(long v) { port = v; }
}
