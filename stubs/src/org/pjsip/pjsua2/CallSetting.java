package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's CallSetting: a plain value holder (getters and setters only). */
public class CallSetting
{
    private long flag;
    public long getFlag() { return flag; }
    public void setFlag(long v) { flag = v; }
    private long audioCount = 1;
    public long getAudioCount() { return audioCount; }
    public void setAudioCount(long v) { audioCount = v; }
    private long videoCount = 1;
    public long getVideoCount() { return videoCount; }
    public void setVideoCount(long v) { videoCount = v; }
}
