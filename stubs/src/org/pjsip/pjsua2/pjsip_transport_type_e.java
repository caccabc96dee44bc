package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's pjsip_transport_type_e (old SWIG enum style: objects compared by ==, swigValue()). */
public enum pjsip_transport_type_e
{
    PJSIP_TRANSPORT_UDP(1),
    PJSIP_TRANSPORT_TCP(2),
    PJSIP_TRANSPORT_TLS(3);

    private final int value;

    pjsip_transport_type_e(int value) { this.value = value; }

    public final int swigValue() { return value; }
}
