package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's OnCallTsxStateParam: a plain value holder (getters and setters only). */
public class OnCallTsxStateParam
{
    private SipEvent e = new SipEvent();
    public SipEvent getE() { return e; }
    public void setE(SipEvent v) { e = v; }
}
