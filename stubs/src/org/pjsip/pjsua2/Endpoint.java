package org.pjsip.pjsua2;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the pjsua2 SIP stack (pjproject 2.9 Java binding), which no registry serves: it loads no native
 * library and moves no sound or video. Its accounts, calls, buddies and messages run in-process against
 * {@link SipRegistrar}, which stands for the SIP registrar/proxy (the PBX). As pjsip's worker thread would, it
 * reports events to the application after the call that caused them has returned (here on the main thread).
 */
public class Endpoint
{
    private static Endpoint instance;

    private EpConfig config;
    private final AudDevManager audDevManager = new AudDevManager();
    private final VidDevManager vidDevManager = new VidDevManager();
    private final List<String> transports = new ArrayList<>();

    public void libCreate()
    {
        if (instance != null && instance != this) throw new RuntimeException("libCreate: library already created");
        instance = this;
    }

    public void libInit(EpConfig cfg)
    {
        config = cfg;
        log(4, "pjsua initialized, user agent " + cfg.getUaConfig().getUserAgent());
    }

    public void libStart() { log(4, "pjsua started, transports " + transports); }

    public void libDestroy()
    {
        if (instance != this) return;
        hangupAllCalls();
        SipRegistrar.unbindAll();
        log(4, "pjsua destroyed");
        instance = null;
    }

    public void delete() { libDestroy(); }

    public Version libVersion() { return new Version("2.9-standin"); }

    public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg)
    {
        transports.add(type.name().substring("PJSIP_TRANSPORT_".length()) + ":" + cfg.getPort());
        return transports.size() - 1;
    }

    /** PJ_SUCCESS for a sip: or sips: URI with a host part, else PJSIP_EINVALIDURI. */
    public int utilVerifySipUri(String uri)
    {
        return SipRegistrar.user(uri) != null ? pj_constants_.PJ_SUCCESS.swigValue() : 171039;
    }

    public AudDevManager audDevManager() { return audDevManager; }

    public VidDevManager vidDevManager() { return vidDevManager; }

    public void hangupAllCalls() { Call.hangupAll(); }

    /** Writes to the application's log writer, as pjsip's log does. */
    static void log(int level, String msg)
    {
        EpConfig cfg = instance != null ? instance.config : null;
        if (cfg == null || cfg.getLogConfig().getWriter() == null || level > cfg.getLogConfig().getLevel()) return;
        long decor = cfg.getLogConfig().getDecor();
        if ((decor & pj_log_decoration.PJ_LOG_HAS_CR.swigValue()) != 0) msg += "\r";
        if ((decor & pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()) != 0) msg += "\n";
        cfg.getLogConfig().getWriter().write(new LogEntry(level, msg));
    }

    /** Delivers an event to the application later, on the main thread. */
    static void post(Runnable event)
    {
        new Handler(Looper.getMainLooper()).post(event);
    }
}
