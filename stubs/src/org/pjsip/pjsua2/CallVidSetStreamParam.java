package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's CallVidSetStreamParam: a plain value holder (getters and setters only). */
public class CallVidSetStreamParam
{
    private int medIdx = -1;
    public int getMedIdx() { return medIdx; }
    public void setMedIdx(int v) { medIdx = v; }
    private pjmedia_dir dir = pjmedia_dir.PJMEDIA_DIR_ENCODING_DECODING;
    public pjmedia_dir getDir() { return dir; }
    public void setDir(pjmedia_dir v) { dir = v; }
    private int capDev = -1;
    public int getCapDev() { return capDev; }
    public void setCapDev(int v) { capDev = v; }
}
