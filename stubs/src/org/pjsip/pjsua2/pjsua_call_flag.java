package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's pjsua_call_flag (old SWIG enum style: objects compared by ==, swigValue()). */
public enum pjsua_call_flag
{
    PJSUA_CALL_UNHOLD(1);

    private final int value;

    pjsua_call_flag(int value) { this.value = value; }

    public final int swigValue() { return value; }
}
