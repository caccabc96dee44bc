package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's VideoWindow: the stand-in's video streams are 640x480 and carry no frames. */
public class VideoWindow
{
    private final int id;
    private VideoWindowHandle handle;

    public VideoWindow(int windowId) { id = windowId; }

    public VideoWindowInfo getInfo()
    {
        VideoWindowInfo info = new VideoWindowInfo();
        info.getSize().setW(640);
        info.getSize().setH(480);
        return info;
    }

    public void setWindow(VideoWindowHandle win) { handle = win; }
    public void delete() { handle = null; }
}
