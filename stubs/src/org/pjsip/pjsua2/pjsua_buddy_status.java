package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's pjsua_buddy_status (old SWIG enum style: objects compared by ==, swigValue()). */
public enum pjsua_buddy_status
{
    PJSUA_BUDDY_STATUS_UNKNOWN(0),
    PJSUA_BUDDY_STATUS_ONLINE(1),
    PJSUA_BUDDY_STATUS_OFFLINE(2);

    private final int value;

    pjsua_buddy_status(int value) { this.value = value; }

    public final int swigValue() { return value; }
}
