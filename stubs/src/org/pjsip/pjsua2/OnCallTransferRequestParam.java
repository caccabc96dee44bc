package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's OnCallTransferRequestParam: a plain value holder (getters and setters only). */
public class OnCallTransferRequestParam
{
    private String dstUri;
    public String getDstUri() { return dstUri; }
    public void setDstUri(String v) { dstUri = v; }
    private pjsip_status_code statusCode = pjsip_status_code.PJSIP_SC_ACCEPTED;
    public pjsip_status_code getStatusCode() { return statusCode; }
    public void setStatusCode(pjsip_status_code v) { statusCode = v; }
}
