package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's pjsip_cred_data_type (old SWIG enum style: objects compared by ==, swigValue()). */
public enum pjsip_cred_data_type
{
    PJSIP_CRED_DATA_PLAIN_PASSWD(0),
    PJSIP_CRED_DATA_DIGEST(1),
    PJSIP_CRED_DATA_EXT_AKA(16);

    private final int value;

    pjsip_cred_data_type(int value) { this.value = value; }

    public final int swigValue() { return value; }
}
