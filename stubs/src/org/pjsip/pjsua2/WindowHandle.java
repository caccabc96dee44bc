package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's WindowHandle: a plain value holder (getters and setters only). */
public class WindowHandle
{
    private Object window;
    public Object getWindow() { return window; }
    public void setWindow(Object v) { window = v; }
}
