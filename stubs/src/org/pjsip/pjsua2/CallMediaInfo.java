/*
 * Unlike pjsua2's CallMediaInfo, this class has no audioConfSlot or videoWindow field.
 */
package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's CallMediaInfo: a plain value holder (getters and setters only). */
public class CallMediaInfo
{
    private long index;
    public long getIndex() { return index; }
    public void setIndex(long v) { index = v; }
    private pjmedia_type type;
    public pjmedia_type getType() { return type; }
    public void setType(pjmedia_type v) { type = v; }
    private pjmedia_dir dir;
    public pjmedia_dir getDir() { return dir; }
    public void setDir(pjmedia_dir v) { dir = v; }
    private pjsua_call_media_status status;
    public pjsua_call_media_status getStatus() { return status; }
    public void setStatus(pjsua_call_media_status v) { status = v; }
    private int videoIncomingWindowId = pjsua2.INVALID_ID;
    public int getVideoIncomingWindowId() { return videoIncomingWindowId; }
    public void setVideoIncomingWindowId(int v) { videoIncomingWindowId = v; }
    private int videoCapDev = pjsua2.INVALID_ID;
    public int getVideoCapDev() { return videoCapDev; }
    public void setVideoCapDev(int v) { videoCapDev = v; }
}
