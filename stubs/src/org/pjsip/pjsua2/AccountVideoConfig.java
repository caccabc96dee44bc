package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's AccountVideoConfig: a plain value holder (getters and setters only). */
public class AccountVideoConfig
{
    private boolean autoTransmitOutgoing;
    public boolean getAutoTransmitOutgoing() { return autoTransmitOutgoing; }
    public void setAutoTransmitOutgoing(boolean v) { autoTransmitOutgoing = v; }
    private boolean autoShowIncoming;
    public boolean getAutoShowIncoming() { return autoShowIncoming; }
    public void setAutoShowIncoming(boolean v) { autoShowIncoming = v; }
}
