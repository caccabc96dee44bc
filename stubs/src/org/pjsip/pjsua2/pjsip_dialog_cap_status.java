package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's pjsip_dialog_cap_status (old SWIG enum style: objects compared by ==, swigValue()). */
public enum pjsip_dialog_cap_status
{
    PJSIP_DIALOG_CAP_UNSUPPORTED(0),
    PJSIP_DIALOG_CAP_SUPPORTED(1),
    PJSIP_DIALOG_CAP_UNKNOWN(2);

    private final int value;

    pjsip_dialog_cap_status(int value) { this.value = value; }

    public final int swigValue() { return value; }
}
