package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's pjmedia_orient (old SWIG enum style: objects compared by ==, swigValue()). */
public enum pjmedia_orient
{
    PJMEDIA_ORIENT_UNKNOWN(0),
    PJMEDIA_ORIENT_NATURAL(1),
    PJMEDIA_ORIENT_ROTATE_90DEG(2),
    PJMEDIA_ORIENT_ROTATE_180DEG(3),
    PJMEDIA_ORIENT_ROTATE_270DEG(4);

    private final int value;

    pjmedia_orient(int value) { this.value = value; }

    public final int swigValue() { return value; }
}
