package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's ToneDesc: a plain value holder (getters and setters only). */
public class ToneDesc
{
    private short freq1;
    public short getFreq1() { return freq1; }
    public void setFreq1(short v) { freq1 = v; }
    private short freq2;
    public short getFreq2() { return freq2; }
    public void setFreq2(short v) { freq2 = v; }
    private short on_msec;
    public short getOn_msec() { return on_msec; }
    public void setOn_msec(short v) { on_msec = v; }
    private short off_msec;
    public short getOff_msec() { return off_msec; }
    public void setOff_msec(short v) { off_msec = v; }
}
