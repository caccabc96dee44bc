package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's CallOpParam: status code, call setting and headers of a call operation. */
public class CallOpParam
{
    private final CallSetting opt = new CallSetting();
    private pjsip_status_code statusCode;
    private String reason = "";
    private SipTxOption txOption = new SipTxOption();

    public CallOpParam() {}

    /** An empty call setting stands for the default one (one audio and one video stream): both are the same here. */
    public CallOpParam(boolean useDefaultCallSetting) {}

    public CallSetting getOpt() { return opt; }
    public pjsip_status_code getStatusCode() { return statusCode; }
    public void setStatusCode(pjsip_status_code v) { statusCode = v; }
    public String getReason() { return reason; }
    public void setReason(String v) { reason = v; }
    public SipTxOption getTxOption() { return txOption; }
    public void setTxOption(SipTxOption v) { txOption = v; }
}
