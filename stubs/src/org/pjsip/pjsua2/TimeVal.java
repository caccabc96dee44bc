package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's TimeVal: a plain value holder (getters and setters only). */
public class TimeVal
{
    private int sec;
    public int getSec() { return sec; }
    public void setSec(int v) { sec = v; }
    private long msec;
    public long getMsec() { return msec; }
    public void setMsec(long v) { msec = v; }
}
