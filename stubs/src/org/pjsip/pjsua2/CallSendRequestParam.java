package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's CallSendRequestParam: a plain value holder (getters and setters only). */
public class CallSendRequestParam
{
    private String method = "";
    public String getMethod() { return method; }
    public void setMethod(String v) { method = v; }
    private SipTxOption txOption = new SipTxOption();
    public SipTxOption getTxOption() { return txOption; }
    public void setTxOption(SipTxOption v) { txOption = v; }
}
