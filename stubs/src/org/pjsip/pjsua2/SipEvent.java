package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's SipEvent: a plain value holder (getters and setters only). */
public class SipEvent
{
    private final SipEventBody body = new SipEventBody();
    public SipEventBody getBody() { return body; }
}
