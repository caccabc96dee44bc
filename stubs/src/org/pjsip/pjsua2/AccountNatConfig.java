package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's AccountNatConfig: a plain value holder (getters and setters only). */
public class AccountNatConfig
{
    private boolean iceEnabled;
    public boolean getIceEnabled() { return iceEnabled; }
    public void setIceEnabled(boolean v) { iceEnabled = v; }
    private pjsua_stun_use sipStunUse = pjsua_stun_use.PJSUA_STUN_USE_DEFAULT;
    public pjsua_stun_use getSipStunUse() { return sipStunUse; }
    public void setSipStunUse(pjsua_stun_use v) { sipStunUse = v; }
    private boolean turnEnabled;
    public boolean getTurnEnabled() { return turnEnabled; }
    public void setTurnEnabled(boolean v) { turnEnabled = v; }
    private String turnServer = "";
    public String getTurnServer() { return turnServer; }
    public void setTurnServer(String v) { turnServer = v; }
    private pj_turn_tp_type turnConnType = pj_turn_tp_type.PJ_TURN_TP_UDP;
    public pj_turn_tp_type getTurnConnType() { return turnConnType; }
    public void setTurnConnType(pj_turn_tp_type v) { turnConnType = v; }
    private String turnUserName = "";
    public String getTurnUserName() { return turnUserName; }
    public void setTurnUserName(String v) { turnUserName = v; }
    private String turnPassword = "";
    public String getTurnPassword() { return turnPassword; }
    public void setTurnPassword(String v) { turnPassword = v; }
}
