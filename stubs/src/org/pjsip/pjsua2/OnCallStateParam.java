package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's OnCallStateParam: a plain value holder (getters and setters only). */
public class OnCallStateParam
{
    private SipEvent e = new SipEvent();
    public SipEvent getE() { return e; }
    public void setE(SipEvent v) { e = v; }
}
