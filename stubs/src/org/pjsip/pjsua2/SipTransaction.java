/*
 * Holds a SIP transaction's state; unlike pjsua2's class, this stub lacks the pjTransaction
 * member.
 */
package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's SipTransaction: a plain value holder (getters and setters only). */
public class SipTransaction
{
    private pjsip_role_e role;
    public pjsip_role_e getRole() { return role; }
    public void setRole(pjsip_role_e v) { role = v; }
    private String method = "";
    public String getMethod() { return method; }
    public void setMethod(String v) { method = v; }
    private int statusCode;
    public int getStatusCode() { return statusCode; }
    public void setStatusCode(int v) { statusCode = v; }
    private String statusText = "";
    public String getStatusText() { return statusText; }
    public void setStatusText(String v) { statusText = v; }
    private pjsip_tsx_state_e state = pjsip_tsx_state_e.PJSIP_TSX_STATE_NULL;
    public pjsip_tsx_state_e getState() { return state; }
    public void setState(pjsip_tsx_state_e v) { state = v; }
}
