package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's pjsua_stun_use (old SWIG enum style: objects compared by ==, swigValue()). */
public enum pjsua_stun_use
{
    PJSUA_STUN_USE_DEFAULT(0),
    PJSUA_STUN_USE_DISABLED(1);

    private final int value;

    pjsua_stun_use(int value) { this.value = value; }

    public final int swigValue() { return value; }
}
