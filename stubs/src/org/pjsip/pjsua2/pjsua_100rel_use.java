package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's pjsua_100rel_use (old SWIG enum style: objects compared by ==, swigValue()). */
public enum pjsua_100rel_use
{
    PJSUA_100REL_NOT_USED(0),
    PJSUA_100REL_MANDATORY(1),
    PJSUA_100REL_OPTIONAL(2);

    private final int value;

    pjsua_100rel_use(int value) { this.value = value; }

    public final int swigValue() { return value; }
}
