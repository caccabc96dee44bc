package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's Version: a plain value holder (getters and setters only). */
public class Version
{
    public Version() {}
    Version(String full) { this.full = full; }

    private String full;
    public String getFull() { return full; }
    public void setFull(String v) { full = v; }
}
