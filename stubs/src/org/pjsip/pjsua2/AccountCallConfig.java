package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's AccountCallConfig: a plain value holder (getters and setters only). */
public class AccountCallConfig
{
    private pjsua_100rel_use prackUse = pjsua_100rel_use.PJSUA_100REL_NOT_USED;
    public pjsua_100rel_use getPrackUse() { return prackUse; }
    public void setPrackUse(pjsua_100rel_use v) { prackUse = v; }
}
