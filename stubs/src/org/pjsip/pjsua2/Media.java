package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's Media: a port of the stand-in's (silent) conference bridge. */
public class Media
{
}
