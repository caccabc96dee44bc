package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's SipHeader: a plain value holder (getters and setters only). */
public class SipHeader
{
    private String hName;
    public String getHName() { return hName; }
    public void setHName(String v) { hName = v; }
    private String hValue;
    public String getHValue() { return hValue; }
    public void setHValue(String v) { hValue = v; }
}
