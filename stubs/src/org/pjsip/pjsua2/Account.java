package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the pjsua2 SIP stack's Account: registers with {@link SipRegistrar} and receives calls and
 * messages routed to it; the application overrides the on...() callbacks.
 */
public class Account
{
    private boolean created;
    private String idUri = "";
    private String registrarUri = "";
    private long regTimeout;
    private final List<AuthCredInfo> creds = new ArrayList<>();
    private boolean regActive;
    private pjsip_status_code regStatus;
    private PresenceStatus presence = new PresenceStatus();

    public void create(AccountConfig cfg) { create(cfg, false); }

    public void create(AccountConfig cfg, boolean makeDefault)
    {
        if (created) throw new RuntimeException("create: account already created");
        created = true;
        modify(cfg);
    }

    /** Takes a copy of the configuration, as the stack does, and registers anew if it has a registrar. */
    public void modify(AccountConfig cfg)
    {
        checkCreated();
        idUri = cfg.getIdUri();
        registrarUri = cfg.getRegConfig().getRegistrarUri();
        regTimeout = cfg.getRegConfig().getTimeoutSec();
        creds.clear();
        creds.addAll(cfg.getSipConfig().getAuthCreds());
        if (!registrarUri.isEmpty()) Endpoint.post(() -> register(true));
    }

    public void setRegistration(boolean renew)
    {
        checkCreated();
        if (registrarUri.isEmpty()) throw new RuntimeException("setRegistration: account has no registrar");
        Endpoint.post(() -> register(renew));
    }

    public void setOnlineStatus(PresenceStatus status)
    {
        checkCreated();
        presence = new PresenceStatus();
        presence.setStatus(status.getStatus());
        presence.setStatusText(status.getStatusText());
        presence.setActivity(status.getActivity());
        presence.setNote(status.getNote());
        Buddy.presenceChanged(idUri);
    }

    public AccountInfo getInfo()
    {
        checkCreated();
        AccountInfo info = new AccountInfo();
        info.setUri(idUri);
        info.setRegIsActive(regActive);
        info.setRegStatus(regStatus);
        info.setRegExpiresSec(regActive ? regTimeout : 0);
        info.setOnlineStatus(presence.getStatus() == pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE);
        return info;
    }

    public void delete()
    {
        if (!created) return;
        created = false;
        regActive = false;
        SipRegistrar.unbind(this);
        Buddy.accountDeleted(this);
        Buddy.presenceChanged(idUri);
    }

    public void onRegState(OnRegStateParam prm) {}

    public void onIncomingCall(OnIncomingCallParam prm) {}

    public void onInstantMessage(OnInstantMessageParam prm) {}

    boolean isCreated() { return created; }

    /** This account's address as it appears in From and To headers. */
    String address() { return "<" + idUri + ">"; }

    /** Presence as a watcher sees it: offline while not registered. */
    PresenceStatus presence()
    {
        if (regActive) return presence;
        PresenceStatus offline = new PresenceStatus();
        offline.setStatus(pjsua_buddy_status.PJSUA_BUDDY_STATUS_OFFLINE);
        return offline;
    }

    private void register(boolean renew)
    {
        if (!created) return;
        regStatus = renew ? SipRegistrar.register(this, idUri, creds) : pjsip_status_code.PJSIP_SC_OK;
        if (!renew) SipRegistrar.unbind(this);
        regActive = renew && regStatus == pjsip_status_code.PJSIP_SC_OK;
        Endpoint.log(4, (renew ? "Registration" : "Unregistration") + " of " + idUri + " at " + registrarUri + ": "
            + regStatus.swigValue() + " " + regStatus.reason);
        Buddy.presenceChanged(idUri);
        OnRegStateParam prm = new OnRegStateParam();
        prm.setCode(regStatus);
        prm.setReason(regStatus.reason);
        prm.setExpiration(regActive ? regTimeout : 0);
        onRegState(prm);
    }

    private void checkCreated()
    {
        if (!created) throw new RuntimeException("account not created");
    }
}
