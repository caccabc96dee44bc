package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's OnIncomingCallParam: a plain value holder (getters and setters only). */
public class OnIncomingCallParam
{
    private int callId;
    public int getCallId() { return callId; }
    public void setCallId(int v) { callId = v; }
    private SipRxData rdata;
    public SipRxData getRdata() { return rdata; }
    public void setRdata(SipRxData v) { rdata = v; }
}
