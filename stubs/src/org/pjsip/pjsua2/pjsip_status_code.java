package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's pjsip_status_code (old SWIG enum style: objects compared by ==, swigValue()). */
public enum pjsip_status_code
{
    PJSIP_SC_TRYING(100, "Trying"),
    PJSIP_SC_RINGING(180, "Ringing"),
    PJSIP_SC_OK(200, "OK"),
    PJSIP_SC_ACCEPTED(202, "Accepted"),
    PJSIP_SC_UNAUTHORIZED(401, "Unauthorized"),
    PJSIP_SC_FORBIDDEN(403, "Forbidden"),
    PJSIP_SC_NOT_FOUND(404, "Not Found"),
    PJSIP_SC_GONE(410, "Gone"),
    PJSIP_SC_TEMPORARILY_UNAVAILABLE(480, "Temporarily Unavailable"),
    PJSIP_SC_CALL_TSX_DOES_NOT_EXIST(481, "Call/Transaction Does Not Exist"),
    PJSIP_SC_BUSY_HERE(486, "Busy Here"),
    PJSIP_SC_REQUEST_TERMINATED(487, "Request Terminated"),
    PJSIP_SC_NOT_ACCEPTABLE_HERE(488, "Not Acceptable Here"),
    PJSIP_SC_DECLINE(603, "Decline");

    private final int value;
    final String reason;

    pjsip_status_code(int value, String reason) { this.value = value; this.reason = reason; }

    public final int swigValue() { return value; }

    /** The known code, else the one of its class (4xx: 480, 6xx: 603, ...). */
    static pjsip_status_code of(int code)
    {
        for (pjsip_status_code c : values()) if (c.value == code) return c;
        if (code < 200) return PJSIP_SC_TRYING;
        if (code < 300) return PJSIP_SC_OK;
        return code >= 600 ? PJSIP_SC_DECLINE : PJSIP_SC_TEMPORARILY_UNAVAILABLE;
    }
}
