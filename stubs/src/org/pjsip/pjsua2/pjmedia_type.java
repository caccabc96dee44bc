package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's pjmedia_type (old SWIG enum style: objects compared by ==, swigValue()). */
public enum pjmedia_type
{
    PJMEDIA_TYPE_NONE(0),
    PJMEDIA_TYPE_AUDIO(1),
    PJMEDIA_TYPE_VIDEO(2);

    private final int value;

    pjmedia_type(int value) { this.value = value; }

    public final int swigValue() { return value; }
}
