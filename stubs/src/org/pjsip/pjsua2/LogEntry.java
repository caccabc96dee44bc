package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's LogEntry: a plain value holder (getters and setters only). */
public class LogEntry
{
    public LogEntry() {}
    LogEntry(int level, String msg) { this.level = level; this.msg = msg; }

    private int level;
    public int getLevel() { return level; }
    public void setLevel(int v) { level = v; }
    private String msg;
    public String getMsg() { return msg; }
    public void setMsg(String v) { msg = v; }
}
