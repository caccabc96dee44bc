package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's ToneDescVector (a list of ToneDesc). */
public class ToneDescVector extends java.util.ArrayList<ToneDesc>
{
}
