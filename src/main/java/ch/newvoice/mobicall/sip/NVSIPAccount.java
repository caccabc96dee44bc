package ch.newvoice.mobicall.sip;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnRegStateParam;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SIP account: hands registration, incoming calls and instant messages to the observer.
 * An INVITE carrying the PTT header (Call-Info: Auto Answer) becomes a PTT call.
 */
public class NVSIPAccount extends Account
{
    public NVSIPAccountConfig cfg;
    private final NVSIPEventObserver observer;
    private final List<NVBuddy> buddies = new ArrayList<>();

    NVSIPAccount(NVSIPAccountConfig config, NVSIPEventObserver o)
    {
        cfg = config;
        observer = o;
    }

    /**
     * Adds a buddy whose presence the account watches
     */
    public void addBuddy(BuddyConfig bCfg)
    {
        NVBuddy buddy = new NVBuddy(bCfg, observer);
        buddy.create(this, bCfg);
        buddies.add(buddy);
    }

    @Override
    public void onRegState(OnRegStateParam prm)
    {
        observer.notifyRegState(prm.getCode(), prm.getReason(), (int) prm.getExpiration());
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm)
    {
        NVSIPCall call = new NVSIPCall(this, prm.getCallId(), observer);
        for (String line : prm.getRdata().getWholeMsg().split("\r?\n"))
        {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(SIPService.NV_PTT_HEADER)
                && line.substring(colon + 1).trim().equalsIgnoreCase(SIPService.NV_PTT_HEADER_VAL))
            {
                call.setCallToPtt();
            }
        }
        observer.notifyIncomingCall(call);
    }

    @Override
    public void onInstantMessage(OnInstantMessageParam prm)
    {
        observer.notifyIncomingMessage(prm);
    }
}
