package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's OnCallReplaceRequestParam: a plain value holder (getters and setters only). */
public class OnCallReplaceRequestParam
{
    private pjsip_status_code statusCode = pjsip_status_code.PJSIP_SC_OK;
    public pjsip_status_code getStatusCode() { return statusCode; }
    public void setStatusCode(pjsip_status_code v) { statusCode = v; }
    private String reason = "OK";
    public String getReason() { return reason; }
    public void setReason(String v) { reason = v; }
}
