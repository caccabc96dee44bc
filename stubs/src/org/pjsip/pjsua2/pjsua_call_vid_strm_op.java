package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's pjsua_call_vid_strm_op (old SWIG enum style: objects compared by ==, swigValue()). */
public enum pjsua_call_vid_strm_op
{
    PJSUA_CALL_VID_STRM_ADD(1),
    PJSUA_CALL_VID_STRM_REMOVE(2),
    PJSUA_CALL_VID_STRM_CHANGE_DIR(3),
    PJSUA_CALL_VID_STRM_CHANGE_CAP_DEV(4),
    PJSUA_CALL_VID_STRM_START_TRANSMIT(5);

    private final int value;

    pjsua_call_vid_strm_op(int value) { this.value = value; }

    public final int swigValue() { return value; }
}
