package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's pjsip_tsx_state_e (old SWIG enum style: objects compared by ==, swigValue()). */
public enum pjsip_tsx_state_e
{
    PJSIP_TSX_STATE_NULL(0),
    PJSIP_TSX_STATE_COMPLETED(4),
    PJSIP_TSX_STATE_TERMINATED(6);

    private final int value;

    pjsip_tsx_state_e(int value) { this.value = value; }

    public final int swigValue() { return value; }
}
