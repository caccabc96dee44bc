package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's SendTypingIndicationParam: a plain value holder (getters and setters only). */
public class SendTypingIndicationParam
{
    private boolean isTyping;
    public boolean getIsTyping() { return isTyping; }
    public void setIsTyping(boolean v) { isTyping = v; }
}
