package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's TsxStateEvent: a plain value holder (getters and setters only). */
public class TsxStateEvent
{
    private SipTransaction tsx = new SipTransaction();
    public SipTransaction getTsx() { return tsx; }
    public void setTsx(SipTransaction v) { tsx = v; }
}
