/*
 * Runs both sides of each call inside the process, as one Leg per side kept in a shared static
 * map, instead of sending SIP messages. No media flows, and DTMF and in-dialog requests are only
 * logged. State and media changes reach the Call that owns a side later, through Endpoint.post.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the pjsua2 SIP stack's Call: one side of an INVITE session between two accounts of the
 * stand-in, routed by {@link SipRegistrar}. The callee's account gets onIncomingCall with the call's id and
 * the INVITE's text (headers included); its answer rings, confirms or rejects the caller's side. Hold,
 * re-INVITE, hang-up, REFER (blind and attended transfer) and video stream changes change both sides; each
 * side's application hears of it through onCallState / onCallMediaState and the other callbacks.
 */
public class Call
{
    private static final Map<Integer, Leg> legs = new HashMap<>();
    /**
     * Ids only grow and are never reused, while pjsua hands out call ids from a fixed range
     * bounded by its maximum number of calls.
     */
    private static int nextId;

    private final Account acc;
    private Leg leg;

    /** The state of one side of a session. */
    private static final class Leg
    {
        final int id = nextId++;
        final Account acc;
        final pjsip_role_e role;
        final String localUri, remoteUri;
        Call owner;
        Leg peer;
        Leg referrer;
        pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
        pjsip_status_code lastStatus = pjsip_status_code.PJSIP_SC_TRYING;
        String lastReason = "";
        boolean holding, video, videoTx;
        int capDev = 1;
        long connectedAt, endedAt;
        final AudioMedia audio = new AudioMedia();
        CallInfo during;

        Leg(Account acc, pjsip_role_e role, String localUri, String remoteUri)
        {
            this.acc = acc;
            this.role = role;
            this.localUri = localUri;
            this.remoteUri = remoteUri;
            legs.put(id, this);
        }

        boolean connected() { return state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED; }
        boolean ended() { return state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED; }
    }

    public Call(Account acc, int callId)
    {
        this.acc = acc;
        if (callId != pjsua2.INVALID_ID)
        {
            leg = legs.get(callId);
            if (leg != null) leg.owner = this;
        }
    }

    public void makeCall(String dstUri, CallOpParam prm)
    {
        if (leg != null) throw new RuntimeException("makeCall: call already in use");
        if (!acc.isCreated()) throw new RuntimeException("makeCall: account not created");
        if (SipRegistrar.user(dstUri) == null) throw new RuntimeException("makeCall: invalid URI " + dstUri);
        Leg caller = leg = new Leg(acc, pjsip_role_e.PJSIP_ROLE_UAC, acc.address(), dstUri.contains("<") ? dstUri : "<" + dstUri + ">");
        caller.owner = this;
        caller.video = prm.getOpt().getVideoCount() > 0;
        caller.state = pjsip_inv_state.PJSIP_INV_STATE_CALLING;
        // The INVITE text carries only the request line, From, To, Contact and the extra headers,
        // with no SDP body; a pjsua2 INVITE also has Via, Call-ID and CSeq headers and an SDP
        // offer.
        StringBuilder invite = new StringBuilder("INVITE " + dstUri + " SIP/2.0\r\nFrom: " + caller.localUri + "\r\nTo: "
            + caller.remoteUri + "\r\nContact: " + caller.localUri + "\r\n");
        for (SipHeader h : prm.getTxOption().getHeaders()) invite.append(h.getHName()).append(": ").append(h.getHValue()).append("\r\n");
        Endpoint.log(4, "Making call to " + dstUri);
        fireState(caller);
        Endpoint.post(() -> route(caller, invite.toString()));
    }

    /** The proxy: the INVITE reaches the account registered for the called user. */
    private static void route(Leg caller, String invite)
    {
        if (caller.state != pjsip_inv_state.PJSIP_INV_STATE_CALLING) return;
        Account callee = SipRegistrar.lookup(caller.remoteUri);
        if (!SipRegistrar.isRegistered(caller.acc) || callee == null)
        {
            end(caller, callee == null ? pjsip_status_code.PJSIP_SC_NOT_FOUND : pjsip_status_code.PJSIP_SC_FORBIDDEN);
            return;
        }
        Leg in = new Leg(callee, pjsip_role_e.PJSIP_ROLE_UAS, callee.address(), caller.localUri);
        in.state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
        in.video = caller.video;
        in.peer = caller;
        caller.peer = in;
        caller.lastReason = "Trying";
        OnIncomingCallParam prm = new OnIncomingCallParam();
        prm.setCallId(in.id);
        SipRxData rdata = new SipRxData();
        rdata.setWholeMsg(invite);
        prm.setRdata(rdata);
        callee.onIncomingCall(prm);
    }

    public void answer(CallOpParam prm)
    {
        Leg in = leg;
        if (in == null || in.role != pjsip_role_e.PJSIP_ROLE_UAS || in.connected() || in.ended())
        {
            throw new RuntimeException("answer: no incoming call to answer");
        }
        // Only the status code is used: the CallOpParam's reason and extra headers are ignored,
        // whereas pjsua2 puts them into the response it sends.
        pjsip_status_code code = prm.getStatusCode() != null ? prm.getStatusCode() : pjsip_status_code.PJSIP_SC_OK;
        if (code.swigValue() >= 300)
        {
            end(in, code);
        }
        else if (code.swigValue() >= 200)
        {
            in.video = in.video && prm.getOpt().getVideoCount() > 0;
            in.peer.video = in.video;
            for (Leg l : new Leg[] { in, in.peer })
            {
                l.state = pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
                l.lastStatus = code;
                l.lastReason = code.reason;
                l.connectedAt = System.currentTimeMillis();
                fireMedia(l);
                fireState(l);
                if (l.referrer != null) transferStatus(l.referrer, code, true);
            }
        }
        else
        {
            for (Leg l : new Leg[] { in, in.peer })
            {
                l.state = pjsip_inv_state.PJSIP_INV_STATE_EARLY;
                l.lastStatus = code;
                l.lastReason = code.reason;
                fireState(l);
            }
        }
    }

    /** BYE for a confirmed call, CANCEL for an outgoing one not yet answered, a rejection for an incoming one. */
    public void hangup(CallOpParam prm)
    {
        if (!isActive()) throw new RuntimeException("hangup: call not active");
        pjsip_status_code code = prm.getStatusCode();
        if (leg.role == pjsip_role_e.PJSIP_ROLE_UAC) code = pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED;
        else if (code == null || code.swigValue() < 300) code = pjsip_status_code.PJSIP_SC_DECLINE;
        end(leg, code);
    }

    public void setHold(CallOpParam prm)
    {
        checkConnected();
        leg.holding = true;
        fireMedia(leg);
        fireMedia(leg.peer);
    }

    public void reinvite(CallOpParam prm)
    {
        checkConnected();
        // Only the UNHOLD flag is read here; the other flags and the setting's media counts have
        // no effect.
        if ((prm.getOpt().getFlag() & pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue()) != 0) leg.holding = false;
        fireMedia(leg);
        fireMedia(leg.peer);
    }

    /** Blind transfer: a REFER asks the other side to call dstUri. */
    public void xfer(String dstUri, CallOpParam prm)
    {
        checkConnected();
        Leg referrer = leg;
        Endpoint.post(() -> {
            if (!referrer.connected() || !accepted(referrer, dstUri)) return;
            Call transferred = new Call(referrer.peer.acc, pjsua2.INVALID_ID);
            try
            {
                transferred.makeCall(dstUri, new CallOpParam(true));
                transferred.leg.referrer = referrer;
            }
            catch (RuntimeException e)
            {
                transferStatus(referrer, pjsip_status_code.PJSIP_SC_NOT_FOUND, true);
            }
        });
    }

    /** Attended transfer: a REFER with Replaces asks the other side to take the place of dstCall's caller. */
    public void xferReplaces(Call dstCall, CallOpParam prm)
    {
        checkConnected();
        dstCall.checkConnected();
        Leg referrer = leg;
        Leg replaced = dstCall.leg.peer;
        Endpoint.post(() -> {
            if (!referrer.connected() || !accepted(referrer, replaced.localUri)) return;
            if (!replaced.connected() || replaced.owner == null)
            {
                transferStatus(referrer, pjsip_status_code.PJSIP_SC_CALL_TSX_DOES_NOT_EXIST, true);
                return;
            }
            OnCallReplaceRequestParam rq = new OnCallReplaceRequestParam();
            replaced.owner.onCallReplaceRequest(rq);
            if (rq.getStatusCode().swigValue() / 100 != 2)
            {
                transferStatus(referrer, rq.getStatusCode(), true);
                return;
            }
            Leg out = new Leg(referrer.peer.acc, pjsip_role_e.PJSIP_ROLE_UAC, referrer.peer.localUri, replaced.localUri);
            out.owner = new Call(out.acc, pjsua2.INVALID_ID);
            out.owner.leg = out;
            Leg in = new Leg(replaced.acc, pjsip_role_e.PJSIP_ROLE_UAS, replaced.localUri, out.localUri);
            in.peer = out;
            out.peer = in;
            OnCallReplacedParam rp = new OnCallReplacedParam();
            rp.setNewCallId(in.id);
            replaced.owner.onCallReplaced(rp);
            for (Leg l : new Leg[] { out, in })
            {
                l.state = pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
                l.lastStatus = pjsip_status_code.PJSIP_SC_OK;
                l.lastReason = "OK";
                l.connectedAt = System.currentTimeMillis();
            }
            end(replaced, pjsip_status_code.PJSIP_SC_OK);
            transferStatus(referrer, pjsip_status_code.PJSIP_SC_OK, true);
        });
    }

    public void dialDtmf(String digits)
    {
        checkConnected();
        if (!digits.matches("[0-9*#A-Da-d]+")) throw new RuntimeException("dialDtmf: invalid digits " + digits);
        // No DTMF is sent, neither in RTP nor in-band; the digits are only checked and logged.
        Endpoint.log(4, "DTMF " + digits + " sent to " + leg.remoteUri);
    }

    public void sendRequest(CallSendRequestParam prm)
    {
        checkConnected();
        // No request is sent: the method is logged with a fixed 200 OK, and the transmit options
        // are ignored.
        Endpoint.log(4, prm.getMethod() + " sent to " + leg.remoteUri + ": 200 OK");
    }

    public CallInfo getInfo()
    {
        if (leg == null) throw new RuntimeException("getInfo: call not found");
        return leg.during != null ? leg.during : info(leg);
    }

    public Media getMedia(long medIdx)
    {
        if (leg == null || medIdx < 0 || medIdx >= info(leg).getMedia().size()) throw new RuntimeException("getMedia: no media " + medIdx);
        return medIdx == 0 ? leg.audio : new Media();
    }

    public boolean isActive()
    {
        return leg != null && leg.state != pjsip_inv_state.PJSIP_INV_STATE_NULL && !leg.ended();
    }

    public int vidGetStreamIdx()
    {
        return leg != null && leg.video ? 1 : -1;
    }

    public boolean vidStreamIsRunning(int medIdx, pjmedia_dir dir)
    {
        return leg != null && leg.video && medIdx == 1 && (dir == pjmedia_dir.PJMEDIA_DIR_DECODING || leg.videoTx);
    }

    public void vidSetStream(pjsua_call_vid_strm_op op, CallVidSetStreamParam prm)
    {
        checkConnected();
        switch (op)
        {
            case PJSUA_CALL_VID_STRM_ADD: leg.video = leg.peer.video = true; break;
            case PJSUA_CALL_VID_STRM_REMOVE: leg.video = leg.peer.video = leg.videoTx = leg.peer.videoTx = false; break;
            case PJSUA_CALL_VID_STRM_CHANGE_DIR:
                leg.video = leg.peer.video = true;
                leg.videoTx = prm.getDir() != pjmedia_dir.PJMEDIA_DIR_DECODING;
                break;
            case PJSUA_CALL_VID_STRM_CHANGE_CAP_DEV: leg.capDev = prm.getCapDev(); return;
            case PJSUA_CALL_VID_STRM_START_TRANSMIT: leg.videoTx = true; break;
        }
        fireMedia(leg);
        fireMedia(leg.peer);
    }

    /** The stand-in's stack allows REFER and supports Replaces. */
    public pjsip_dialog_cap_status remoteHasCap(int htype, String hname, String token)
    {
        if (leg == null || leg.peer == null) return pjsip_dialog_cap_status.PJSIP_DIALOG_CAP_UNKNOWN;
        boolean has = htype == pjsip_hdr_e.PJSIP_H_ALLOW.swigValue() ? token.equals("REFER")
            : htype == pjsip_hdr_e.PJSIP_H_SUPPORTED.swigValue() && token.equals("replaces");
        return has ? pjsip_dialog_cap_status.PJSIP_DIALOG_CAP_SUPPORTED : pjsip_dialog_cap_status.PJSIP_DIALOG_CAP_UNSUPPORTED;
    }

    /** Detaches this object from its call, hanging the call up if it is still active. */
    public void delete()
    {
        if (isActive()) end(leg, leg.connected() || leg.role == pjsip_role_e.PJSIP_ROLE_UAC
            ? pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED : pjsip_status_code.PJSIP_SC_DECLINE);
        if (leg != null && leg.owner == this) leg.owner = null;
    }

    public void onCallState(OnCallStateParam prm) {}
    public void onCallMediaState(OnCallMediaStateParam prm) {}
    public void onCallTransferRequest(OnCallTransferRequestParam prm) {}
    public void onCallReplaceRequest(OnCallReplaceRequestParam prm) {}
    public void onCallReplaced(OnCallReplacedParam prm) {}
    public void onCallTsxState(OnCallTsxStateParam prm) {}
    public void onCallTransferStatus(OnCallTransferStatusParam prm) {}

    static void hangupAll()
    {
        for (Leg l : new ArrayList<>(legs.values())) if (!l.ended()) end(l, pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED);
    }

    private void checkConnected()
    {
        if (leg == null || !leg.connected() || leg.peer == null) throw new RuntimeException("call not confirmed");
    }

    /** Both sides end; a confirmed side keeps its 2xx status, the others get the final code. */
    private static void end(Leg l, pjsip_status_code code)
    {
        for (Leg side : new Leg[] { l, l.peer })
        {
            if (side == null || side.ended()) continue;
            if (!side.connected())
            {
                side.lastStatus = code;
                side.lastReason = code.reason;
                if (side.referrer != null) transferStatus(side.referrer, code, true);
            }
            else
            {
                side.lastReason = "Normal call clearing";
            }
            side.state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
            side.endedAt = System.currentTimeMillis();
            legs.remove(side.id);
            fireState(side);
        }
    }

    /** The other side's application takes the REFER or refuses it (a non-2xx REFER transaction). */
    private static boolean accepted(Leg referrer, String dstUri)
    {
        OnCallTransferRequestParam rq = new OnCallTransferRequestParam();
        rq.setDstUri(dstUri);
        if (referrer.peer.owner != null) referrer.peer.owner.onCallTransferRequest(rq);
        if (rq.getStatusCode().swigValue() / 100 == 2) return true;
        OnCallTsxStateParam tp = new OnCallTsxStateParam();
        SipTransaction tsx = tp.getE().getBody().getTsxState().getTsx();
        tsx.setRole(pjsip_role_e.PJSIP_ROLE_UAC);
        tsx.setMethod("REFER");
        tsx.setState(pjsip_tsx_state_e.PJSIP_TSX_STATE_COMPLETED);
        tsx.setStatusCode(rq.getStatusCode().swigValue());
        tsx.setStatusText(rq.getStatusCode().reason);
        if (referrer.owner != null) referrer.owner.onCallTsxState(tp);
        return false;
    }

    /** A NOTIFY about the transferred call, to the side that sent the REFER. */
    private static void transferStatus(Leg referrer, pjsip_status_code code, boolean last)
    {
        // Only final notifications are sent here, since every caller passes true; pjsua2 also
        // reports provisional ones such as 100 Trying.
        OnCallTransferStatusParam prm = new OnCallTransferStatusParam();
        prm.setStatusCode(code);
        prm.setReason(code.reason);
        prm.setFinalNotify(last);
        Endpoint.post(() -> { if (referrer.owner != null) referrer.owner.onCallTransferStatus(prm); });
    }

    private static CallInfo info(Leg l)
    {
        CallInfo ci = new CallInfo();
        ci.setId(l.id);
        ci.setRole(l.role);
        ci.setState(l.state);
        ci.setLocalUri(l.localUri);
        ci.setRemoteUri(l.remoteUri);
        // The remote contact is set to the remote URI here, not taken from the Contact header of
        // the other side's messages.
        ci.setRemoteContact(l.remoteUri);
        ci.setLastStatusCode(l.lastStatus);
        ci.setLastReason(l.lastReason);
        ci.setRemVideoCount(l.connected() && l.video ? 1 : 0);
        TimeVal duration = new TimeVal();
        if (l.connectedAt > 0) duration.setSec((int) (((l.ended() ? l.endedAt : System.currentTimeMillis()) - l.connectedAt) / 1000));
        ci.setConnectDuration(duration);
        CallMediaInfoVector media = new CallMediaInfoVector();
        if (l.connected())
        {
            boolean peerHolds = l.peer != null && l.peer.holding;
            CallMediaInfo audio = new CallMediaInfo();
            audio.setType(pjmedia_type.PJMEDIA_TYPE_AUDIO);
            audio.setDir(pjmedia_dir.PJMEDIA_DIR_ENCODING_DECODING);
            audio.setStatus(l.holding ? pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD
                : peerHolds ? pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD : pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE);
            media.add(audio);
            if (l.video)
            {
                CallMediaInfo video = new CallMediaInfo();
                video.setIndex(1);
                video.setType(pjmedia_type.PJMEDIA_TYPE_VIDEO);
                video.setDir(l.videoTx ? pjmedia_dir.PJMEDIA_DIR_ENCODING_DECODING : pjmedia_dir.PJMEDIA_DIR_DECODING);
                video.setStatus(audio.getStatus());
                video.setVideoIncomingWindowId(l.id);
                video.setVideoCapDev(l.capDev);
                media.add(video);
            }
        }
        ci.setMedia(media);
        return ci;
    }

    /** Reports the side's state as it is now, later, to whichever object then owns the side. */
    private static void fireState(Leg l)
    {
        CallInfo now = info(l);
        // The callback parameter is empty, whereas pjsua2 fills its event with the message or
        // transaction that caused the change.
        Endpoint.post(() -> deliver(l, now, c -> c.onCallState(new OnCallStateParam())));
    }

    private static void fireMedia(Leg l)
    {
        CallInfo now = info(l);
        Endpoint.post(() -> deliver(l, now, c -> c.onCallMediaState(new OnCallMediaStateParam())));
    }

    private static void deliver(Leg l, CallInfo now, java.util.function.Consumer<Call> callback)
    {
        if (l.owner == null) return;
        l.during = now;
        try
        {
            callback.accept(l.owner);
        }
        finally
        {
            l.during = null;
        }
    }
}
