package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's SipRxData: a plain value holder (getters and setters only). */
public class SipRxData
{
    private String wholeMsg;
    public String getWholeMsg() { return wholeMsg; }
    public void setWholeMsg(String v) { wholeMsg = v; }
    private String srcAddress = "";
    public String getSrcAddress() { return srcAddress; }
    public void setSrcAddress(String v) { srcAddress = v; }
}
