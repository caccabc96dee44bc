package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's StringVector (a list of String). */
public class StringVector extends java.util.ArrayList<String>
{
}
