package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's pjmedia_dir (old SWIG enum style: objects compared by ==, swigValue()). */
public enum pjmedia_dir
{
    PJMEDIA_DIR_NONE(0),
    PJMEDIA_DIR_ENCODING(1),
    PJMEDIA_DIR_DECODING(2),
    PJMEDIA_DIR_ENCODING_DECODING(3);

    private final int value;

    pjmedia_dir(int value) { this.value = value; }

    public final int swigValue() { return value; }
}
