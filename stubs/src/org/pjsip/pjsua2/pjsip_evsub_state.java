package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's pjsip_evsub_state (old SWIG enum style: objects compared by ==, swigValue()). */
public enum pjsip_evsub_state
{
    PJSIP_EVSUB_STATE_NULL(0),
    PJSIP_EVSUB_STATE_ACTIVE(4),
    PJSIP_EVSUB_STATE_TERMINATED(5);

    private final int value;

    pjsip_evsub_state(int value) { this.value = value; }

    public final int swigValue() { return value; }
}
