package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's SipEventBody: a plain value holder (getters and setters only). */
public class SipEventBody
{
    private final TsxStateEvent tsxState = new TsxStateEvent();
    public TsxStateEvent getTsxState() { return tsxState; }
}
