package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's OnCallReplacedParam: a plain value holder (getters and setters only). */
public class OnCallReplacedParam
{
    private int newCallId;
    public int getNewCallId() { return newCallId; }
    public void setNewCallId(int v) { newCallId = v; }
}
