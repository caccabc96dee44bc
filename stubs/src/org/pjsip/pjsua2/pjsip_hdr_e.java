package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's pjsip_hdr_e (old SWIG enum style: objects compared by ==, swigValue()). */
public enum pjsip_hdr_e
{
    PJSIP_H_ALLOW(4),
    PJSIP_H_SUPPORTED(33);

    private final int value;

    pjsip_hdr_e(int value) { this.value = value; }

    public final int swigValue() { return value; }
}
