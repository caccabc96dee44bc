package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's LogConfig: level, writer and decoration of the stack's log. */
public class LogConfig
{
    private long level = 5;
    private long consoleLevel = 4;
    private long decor = pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue() | pj_log_decoration.PJ_LOG_HAS_CR.swigValue();
    private LogWriter writer;

    public long getLevel() { return level; }
    public void setLevel(long v) { level = v; }
    public long getConsoleLevel() { return consoleLevel; }
    public void setConsoleLevel(long v) { consoleLevel = v; }
    public long getDecor() { return decor; }
    public void setDecor(long v) { decor = v; }
    public LogWriter getWriter() { return writer; }
    public void setWriter(LogWriter v) { writer = v; }
}
