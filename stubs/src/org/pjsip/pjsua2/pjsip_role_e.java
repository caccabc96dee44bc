package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's pjsip_role_e (old SWIG enum style: objects compared by ==, swigValue()). */
public enum pjsip_role_e
{
    PJSIP_ROLE_UAC(0),
    PJSIP_ROLE_UAS(1);

    private final int value;

    pjsip_role_e(int value) { this.value = value; }

    public final int swigValue() { return value; }
}
