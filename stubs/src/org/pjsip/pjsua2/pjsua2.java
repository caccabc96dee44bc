package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's constants class. */
public class pjsua2
{
    public static final int INVALID_ID = -1;
}
