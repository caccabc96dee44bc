package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's pj_log_decoration (old SWIG enum style: objects compared by ==, swigValue()). */
public enum pj_log_decoration
{
    PJ_LOG_HAS_NEWLINE(1),
    PJ_LOG_HAS_CR(2);

    private final int value;

    pj_log_decoration(int value) { this.value = value; }

    public final int swigValue() { return value; }
}
