package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the pjsua2 SIP stack's Buddy: a remote party whose presence the account watches and to whom
 * it sends instant messages, through {@link SipRegistrar}.
 */
public class Buddy
{
    private static final List<Buddy> buddies = new ArrayList<>();

    private Account acc;
    private String uri;
    private boolean subscribe;

    public void create(Account acc, BuddyConfig cfg)
    {
        if (!acc.isCreated()) throw new RuntimeException("Buddy.create: account not created");
        if (SipRegistrar.user(cfg.getUri()) == null) throw new RuntimeException("Buddy.create: invalid URI " + cfg.getUri());
        this.acc = acc;
        uri = cfg.getUri();
        subscribe = cfg.getSubscribe();
        buddies.add(this);
        if (subscribe) Endpoint.post(this::stateChanged);
    }

    public boolean isValid() { return acc != null; }

    public BuddyInfo getInfo()
    {
        if (acc == null) throw new RuntimeException("Buddy.getInfo: buddy not valid");
        BuddyInfo info = new BuddyInfo();
        info.setUri(uri);
        Account remote = SipRegistrar.lookup(uri);
        if (!subscribe)
        {
            info.setSubState(pjsip_evsub_state.PJSIP_EVSUB_STATE_NULL);
            info.setPresStatus(new PresenceStatus());
        }
        else if (remote == null)
        {
            info.setSubState(pjsip_evsub_state.PJSIP_EVSUB_STATE_TERMINATED);
            info.setPresStatus(new PresenceStatus());
        }
        else
        {
            info.setSubState(pjsip_evsub_state.PJSIP_EVSUB_STATE_ACTIVE);
            info.setPresStatus(remote.presence());
        }
        return info;
    }

    /** A SIP MESSAGE to the buddy: delivered to the account registered for its URI (else refused with 404). */
    public void sendInstantMessage(SendInstantMessageParam prm)
    {
        if (acc == null) throw new RuntimeException("sendInstantMessage: buddy not valid");
        Account remote = SipRegistrar.lookup(uri);
        Endpoint.log(4, "MESSAGE to " + uri + ": " + (remote != null ? "200 OK" : "404 Not Found"));
        if (remote == null) return;
        OnInstantMessageParam im = new OnInstantMessageParam();
        im.setFromUri(acc.address());
        im.setContactUri(acc.address());
        im.setToUri(uri);
        im.setContentType(prm.getContentType());
        im.setMsgBody(prm.getContent());
        Endpoint.post(() -> { if (remote.isCreated()) remote.onInstantMessage(im); });
    }

    /** The stand-in's accounts take no typing indications: it is checked and dropped. */
    public void sendTypingIndication(SendTypingIndicationParam prm)
    {
        if (acc == null) throw new RuntimeException("sendTypingIndication: buddy not valid");
    }

    public void delete()
    {
        buddies.remove(this);
        acc = null;
    }

    public void onBuddyState() {}

    private void stateChanged()
    {
        if (acc != null) onBuddyState();
    }

    /** Tells the watchers of an account's URI that its registration or presence changed. */
    static void presenceChanged(String idUri)
    {
        String user = SipRegistrar.user(idUri);
        for (Buddy b : new ArrayList<>(buddies))
        {
            if (b.subscribe && user != null && user.equals(SipRegistrar.user(b.uri))) Endpoint.post(b::stateChanged);
        }
    }

    static void accountDeleted(Account acc)
    {
        for (Buddy b : new ArrayList<>(buddies)) if (b.acc == acc) b.delete();
    }
}
