package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's OnCallTransferStatusParam: a plain value holder (getters and setters only). */
public class OnCallTransferStatusParam
{
    private pjsip_status_code statusCode;
    public pjsip_status_code getStatusCode() { return statusCode; }
    public void setStatusCode(pjsip_status_code v) { statusCode = v; }
    private String reason;
    public String getReason() { return reason; }
    public void setReason(String v) { reason = v; }
    private boolean finalNotify;
    public boolean getFinalNotify() { return finalNotify; }
    public void setFinalNotify(boolean v) { finalNotify = v; }
    private boolean cont;
    public boolean getCont() { return cont; }
    public void setCont(boolean v) { cont = v; }
}
