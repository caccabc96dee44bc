package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's OnRegStateParam: a plain value holder (getters and setters only). */
public class OnRegStateParam
{
    private pjsip_status_code code;
    public pjsip_status_code getCode() { return code; }
    public void setCode(pjsip_status_code v) { code = v; }
    private String reason;
    public String getReason() { return reason; }
    public void setReason(String v) { reason = v; }
    private long expiration;
    public long getExpiration() { return expiration; }
    public void setExpiration(long v) { expiration = v; }
}
