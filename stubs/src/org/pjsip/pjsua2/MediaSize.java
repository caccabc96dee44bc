package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's MediaSize: a plain value holder (getters and setters only). */
public class MediaSize
{
    private long w;
    public long getW() { return w; }
    public void setW(long v) { w = v; }
    private long h;
    public long getH() { return h; }
    public void setH(long v) { h = v; }
}
