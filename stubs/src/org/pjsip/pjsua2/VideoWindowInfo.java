package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's VideoWindowInfo: a plain value holder (getters and setters only). */
public class VideoWindowInfo
{
    private final MediaSize size = new MediaSize();
    public MediaSize getSize() { return size; }
}
