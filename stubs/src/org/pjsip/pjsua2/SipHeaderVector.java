package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's SipHeaderVector (a list of SipHeader). */
public class SipHeaderVector extends java.util.ArrayList<SipHeader>
{
}
