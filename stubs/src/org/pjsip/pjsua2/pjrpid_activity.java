package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's pjrpid_activity (old SWIG enum style: objects compared by ==, swigValue()). */
public enum pjrpid_activity
{
    PJRPID_ACTIVITY_UNKNOWN(0),
    PJRPID_ACTIVITY_AWAY(1),
    PJRPID_ACTIVITY_BUSY(2);

    private final int value;

    pjrpid_activity(int value) { this.value = value; }

    public final int swigValue() { return value; }
}
