package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 SIP stack's EpConfig: a plain value holder (getters and setters only). */
public class EpConfig
{
    private final MediaConfig medConfig = new MediaConfig();
    public MediaConfig getMedConfig() { return medConfig; }
    private final LogConfig logConfig = new LogConfig();
    public LogConfig getLogConfig() { return logConfig; }
    private final UaConfig uaConfig = new UaConfig();
    public UaConfig getUaConfig() { return uaConfig; }
}
