package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's pj_turn_tp_type (old SWIG enum style: objects compared by ==, swigValue()). */
public enum pj_turn_tp_type
{
    PJ_TURN_TP_UDP(17),
    PJ_TURN_TP_TCP(6);

    private final int value;

    pj_turn_tp_type(int value) { this.value = value; }

    public final int swigValue() { return value; }
}
