package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's AuthCredInfoVector (a list of AuthCredInfo). */
public class AuthCredInfoVector extends java.util.ArrayList<AuthCredInfo>
{
}
