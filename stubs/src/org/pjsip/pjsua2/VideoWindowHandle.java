package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's VideoWindowHandle: a plain value holder (getters and setters only). */
public class VideoWindowHandle
{
    private final WindowHandle handle = new WindowHandle();
    public WindowHandle getHandle() { return handle; }
}
