package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's MediaConfig: a plain value holder (getters and setters only). */
public class MediaConfig
{
    private long ecOptions;
    public long getEcOptions() { return ecOptions; }
    public void setEcOptions(long v) { ecOptions = v; }
    private long ecTailLen = 200;
    public long getEcTailLen() { return ecTailLen; }
    public void setEcTailLen(long v) { ecTailLen = v; }
}
