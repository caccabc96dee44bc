package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's OnCallMediaStateParam: a plain value holder (getters and setters only). */
public class OnCallMediaStateParam
{

}
