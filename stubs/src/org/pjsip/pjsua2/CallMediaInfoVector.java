package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's CallMediaInfoVector (a list of CallMediaInfo). */
public class CallMediaInfoVector extends java.util.ArrayList<CallMediaInfo>
{
}
