package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's LogWriter: the application overrides write() to receive the stack's log. */
public class LogWriter
{
    public void write(LogEntry entry) {}

    public void delete() {}
}
