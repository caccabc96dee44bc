package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's VideoPreview: the window of a capture device's preview. */
public class VideoPreview
{
    private final VideoWindow window;

    public VideoPreview(int devId) { window = new VideoWindow(devId); }

    public VideoWindow getVideoWindow() { return window; }
}
