package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's pj_constants_ (old SWIG enum style: objects compared by ==, swigValue()). */
public enum pj_constants_
{
    PJ_SUCCESS(0);

    private final int value;

    pj_constants_(int value) { this.value = value; }

    public final int swigValue() { return value; }
}
