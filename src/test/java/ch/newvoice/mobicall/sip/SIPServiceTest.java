/*
 * Runs SIPService against a pjsua2 library whose registrar is filled per test. A second account,
 * Peer, plays the far end as extension 101. Each test fills the SIP preferences, starts the
 * service through an app intent and builds it from the queued start. It then drives calls, hold,
 * messages and re-registration through the app's screens or the service API, and checks call state
 * on both ends, notification text, started activities, media players and audio volume. idle()
 * after each step drains the main looper before anything is checked. tearDown destroys the
 * service, deletes the peer and clears the static endpoint.
 */
package ch.newvoice.mobicall.sip;

import static at.newvoice.mobicall.DeviceTestHelpers.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import at.newvoice.mobicall.CallActivity;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.ui.MessageActivity;
import at.newvoice.mobicall.ui.PTTActivity;
import at.newvoice.mobicall.ui.ScreenTestHost;
import at.newvoice.mobicall.ui.details.DetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.SendInstantMessageParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipRegistrar;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_media_status;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * SIP through SIPService as the app starts it, against the pjsua2 stand-in: extension 100 is the app, 101 the
 * other side (a plain account of the same stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class SIPServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SIPService> service;
    private SIPService sip;
    /**
     * Created once per test; tearDown deletes it whether or not registerPeer ran.
     */
    private final Peer peer = new Peer();

    /** The other side: records what reaches it, rings on an incoming call. */
    static class Peer extends Account {
        /**
         * The latest incoming call, or null until one arrives; tests answer or hang up through
         * this field, and a second call replaces the first.
         */
        Call call;
        final List<String> messages = new ArrayList<>();

        @Override
        public void onIncomingCall(OnIncomingCallParam prm) {
            // Answers with 180 Ringing only, so the call stays early until a test answers it with
            // 200.
            call = new Call(this, prm.getCallId());
            call.answer(op(pjsip_status_code.PJSIP_SC_RINGING));
        }

        @Override
        public void onInstantMessage(OnInstantMessageParam prm) {
            // Only message bodies are kept, in arrival order.
            messages.add(prm.getMsgBody());
        }
    }

    /**
     * Builds call parameters carrying the given status code, for both answer and hangup.
     */
    static CallOpParam op(pjsip_status_code code) {
        CallOpParam prm = new CallOpParam(true);
        prm.setStatusCode(code);
        return prm;
    }

    @Before
    public void setUp() {
        // The registrar knows 100 with secret and 101 with other; tests that need 102 add it
        // themselves.
        SipRegistrar.addUser("100", "secret");
        SipRegistrar.addUser("101", "other");
        // Camera, contacts and audio permissions are granted before any service starts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        peer.delete();
        // The endpoint is kept in a static field, so clearing it stops the next test from picking
        // up this test's endpoint.
        SIPService.endp = null;
        // Runs whatever teardown posted to the main looper before the next test starts.
        idle();
    }

    /** Fills the SIP settings and starts SIPService as NApplication.startServices does; the started service runs. */
    private void startSip(String password) {
        // Only the password varies between callers; with wrong the registrar refuses the
        // registration.
        NApplication.getApplicationSharedPreferences().edit()
            .putBoolean("useSIP", true).putString("SIPpbxIP", "localhost").putString("SIPpbxExtension", "100")
            .putString("SIPpbxPassword", password).commit();
        // The intent goes through startService and the service is built from the queued intent,
        // matching the app's own start.
        app.startService(new Intent(app, SIPService.class));
        service = Robolectric.buildService(SIPService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        sip = service.get();
        // Lets the registration result reach the service before callers check isRegistered.
        idle();
    }

    /**
     * Registers extension 101 with password other; the * realm lets the credentials answer any
     * realm.
     */
    private void registerPeer() {
        AccountConfig cfg = new AccountConfig();
        cfg.setIdUri("sip:101@localhost");
        cfg.getRegConfig().setRegistrarUri("sip:localhost");
        cfg.getSipConfig().getAuthCreds().add(new AuthCredInfo("digest", "*", "101", 0, "other"));
        peer.create(cfg);
        idle();
    }

    /**
     * Registration state is shown as the text of the service's latest foreground notification.
     */
    private String registrationText() {
        return shadowOf(shadowOf(sip).getLastForegroundNotification()).getContentText().toString();
    }

    @Test
    public void registersWithTheSettingsAndShowsIt() {
        startSip("secret");
        assertTrue(sip.isRegistered());
        assertEquals(app.getString(at.newvoice.mobilib.R.string.sip_registered), registrationText());
    }

    @Test
    public void wrongPasswordShowsTheFailedRegistration() {
        startSip("wrong");
        assertFalse(sip.isRegistered());
        // The failure text is the unregistered string followed by ": " and the registrar's reason,
        // Forbidden here.
        assertEquals(app.getString(at.newvoice.mobilib.R.string.sip_unregistered) + ": Forbidden", registrationText());
    }

    @Test
    public void callFromTheDrawersDialIsConfirmedHeldAndHungUp() {
        startSip("secret");
        registerPeer();
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:101"));
        // A tel: dial intent must resolve to CallActivity, so the app itself handles ACTION_DIAL.
        assertEquals(CallActivity.class.getName(), app.getPackageManager().resolveActivity(dial, 0).activityInfo.name);
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class, dial).setup();
        CallActivity activity = screen.get();
        TextView status = activity.findViewById(R.id.details_callstatus);
        assertEquals("101", ((TextView) activity.findViewById(R.id.details_called_number)).getText().toString());
        // The call button places the call; because the peer answers with 180 only, its side is
        // early after idle.
        activity.findViewById(R.id.call).performClick();
        idle();
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_EARLY, peer.call.getInfo().getState());

        // The peer answers with 200, which confirms the call and makes the status text start with
        // the connected string.
        peer.call.answer(op(pjsip_status_code.PJSIP_SC_OK));
        idle();
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, SIPService.getCurrentCall().getInfo().getState());
        assertTrue(status.getText().toString().startsWith(app.getString(at.newvoice.mobilib.R.string.sip_connected)));

        // Hold from the app shows on the peer as remote hold on its first media line.
        activity.findViewById(R.id.call_hold).performClick();
        idle();
        assertEquals(pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD, peer.call.getInfo().getMedia().get(0).getStatus());

        // The same call button hangs up during an active call: the peer disconnects, the current
        // call is cleared, and the status returns to ready.
        activity.findViewById(R.id.call).performClick();
        idle();
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, peer.call.getInfo().getState());
        assertEquals(null, SIPService.getCurrentCall());
        assertEquals(app.getString(at.newvoice.mobilib.R.string.sip_ready), status.getText().toString());
        // The screen is torn down before tearDown destroys the service.
        screen.pause().stop().destroy();
    }

    @Test
    public void callBackOnARecordShowsItsNumberInTheDialField() {
        startSip("secret");
        ScreenTestHost.start();
        MSGRecord record = new MSGRecord();
        record.setId("4711");
        record.setType(MSGRecord.TYPE_ALARM);
        // An alarm record whose callback is internal number 318.
        record.setCallbackType("INT");
        record.setCallbackNumber("318");
        // The record is handed to the owner as an incoming record and marked read; the detail
        // screen then finds it by notification ID.
        NApplication.CONTEXT.getRecordsOwner().handleIncomingRecord(record);
        record.markAsRead();
        Intent open = new Intent(app, DetailActivity.class).putExtra(DetailActivity.EXTRA_MSG_NOTIFICATION_ID, record.getNotificationID());
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
        idle();
        detail.findViewById(R.id.detail_callback_btn).performClick();
        // The callback button starts a dial intent instead of calling directly; that intent
        // resolves to CallActivity, which shows 318.
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), app.getPackageManager().resolveActivity(dial, 0).activityInfo.name);
        CallActivity call = Robolectric.buildActivity(CallActivity.class, dial).setup().get();
        assertEquals("318", ((TextView) call.findViewById(R.id.details_called_number)).getText().toString());
    }

    @Test
    public void incomingCallRingsOnTheCallScreenAndIsAnswered() {
        startSip("secret");
        registerPeer();
        // Call id -1 creates a new outgoing call object on the peer's account.
        Call in = new Call(peer, -1);
        in.makeCall("sip:100@localhost", new CallOpParam(true));
        idle();
        // The incoming call makes the service start CallActivity, while the call stays early until
        // it is answered on that screen.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), app.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_EARLY, in.getInfo().getState());
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class, opened).setup();
        screen.get().findViewById(R.id.call_answer_incoming).performClick();
        idle();
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, in.getInfo().getState());
        // A hangup from the peer clears the app's current call.
        in.hangup(op(pjsip_status_code.PJSIP_SC_OK));
        idle();
        assertEquals(null, SIPService.getCurrentCall());
        screen.pause().stop().destroy();
    }

    @Test
    public void aNewExtensionSetInTheSettingsIsCalledOn() {
        startSip("secret");
        registerPeer();
        // Extension and password change in two separate commits; after idle a call to 102 reaches
        // the early state, so the service registered the new extension.
        SipRegistrar.addUser("102", "third");
        NApplication.getApplicationSharedPreferences().edit().putString("SIPpbxExtension", "102").commit();
        NApplication.getApplicationSharedPreferences().edit().putString("SIPpbxPassword", "third").commit();
        idle();
        Call in = new Call(peer, -1);
        in.makeCall("sip:102@localhost", new CallOpParam(true));
        idle();
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_EARLY, in.getInfo().getState());
        in.hangup(op(pjsip_status_code.PJSIP_SC_OK));
        idle();
    }

    @Test
    public void aNewPbxAddressIsDialedAt() {
        startSip("secret");
        registerPeer();
        // Only the PBX address changes; the next dial must use it in the remote URI.
        NApplication.getApplicationSharedPreferences().edit().putString("SIPpbxIP", "127.0.0.1").commit();
        idle();
        sip.dialNumber("101");
        idle();
        // The remote URI is reported in angle brackets.
        assertEquals("<sip:101@127.0.0.1>", SIPService.getCurrentCall().getInfo().getRemoteUri());
        peer.call.hangup(op(pjsip_status_code.PJSIP_SC_OK));
        idle();
    }

    @Test
    public void messagesGoBothWays() {
        startSip("secret");
        registerPeer();
        // openMessageActivity starts the chat through the app, and the screen is built from the
        // queued intent.
        MessageActivity.openMessageActivity("101");
        ActivityController<MessageActivity> chat = Robolectric.buildActivity(MessageActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ((EditText) chat.get().findViewById(R.id.im_message_edit)).setText("hello");
        chat.get().findViewById(R.id.im_send_button).performClick();
        idle();
        assertEquals(List.of("hello"), peer.messages);

        // With the chat paused and stopped, the reply from 101 is expected as a notification whose
        // content text is the message body.
        chat.pause().stop();
        // A buddy for 100 on the peer's account sends the reply.
        Buddy app100 = new Buddy();
        BuddyConfig cfg = new BuddyConfig();
        cfg.setUri("sip:100@localhost");
        app100.create(peer, cfg);
        SendInstantMessageParam im = new SendInstantMessageParam();
        im.setContent("hi back");
        app100.sendInstantMessage(im);
        idle();
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertTrue(shown.stream().anyMatch(n -> "hi back".equals(shadowOf(n).getContentText().toString())));
        chat.destroy();
    }

    @Test
    public void aChatKeepsItsInputAfterPauseAndResume() {
        startSip("secret");
        MessageActivity.openMessageActivity("101");
        ActivityController<MessageActivity> chat = Robolectric.buildActivity(MessageActivity.class, shadowOf(app).getNextStartedActivity()).setup();

        // Pause followed by resume must leave the send button enabled, here with no peer
        // registered.
        chat.pause().resume();

        assertTrue(chat.get().findViewById(R.id.im_send_button).isEnabled());
        chat.pause().stop().destroy();
    }

    @Test
    public void incomingPttCallOpensThePttScreen() {
        startSip("secret");
        registerPeer();
        Call ptt = new Call(peer, -1);
        CallOpParam prm = new CallOpParam(true);
        // Audio only: the call offers no video.
        prm.getOpt().setVideoCount(0);
        SipHeader autoAnswer = new SipHeader();
        // The service's own PTT header and value mark the call as push-to-talk; the app then opens
        // PTTActivity and answers without any click, so the peer side is confirmed.
        autoAnswer.setHName(SIPService.NV_PTT_HEADER);
        autoAnswer.setHValue(SIPService.NV_PTT_HEADER_VAL);
        prm.getTxOption().getHeaders().add(autoAnswer);
        ptt.makeCall("sip:100@localhost", prm);
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(PTTActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(sip.isIncomingPTTCall());
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, ptt.getInfo().getState());
        ptt.hangup(op(pjsip_status_code.PJSIP_SC_OK));
        idle();
    }

    @Test
    public void aServiceStartedAgainAfterItsDestroyRegisters() {
        startSip("secret");
        // Destroy, then start again; sip now refers to the second instance, which must register
        // too.
        service.destroy();
        startSip("secret");
        assertTrue(sip.isRegistered());
    }

    @Test
    public void pttToTwoTargetsRingsTheLastAsTheCurrentCall() {
        startSip("secret");
        registerPeer();
        // The same target twice; the current call is the one placed last, still early because Peer
        // only rings.
        sip.startPTT(new String[] {"101@localhost", "101@localhost"});
        idle();
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_EARLY, SIPService.getCurrentCall().getInfo().getState());
    }

    @Test
    public void aNewPasswordThenANewExtensionRegister() {
        startSip("secret");
        SipRegistrar.addUser("102", "third");
        // Password first, then extension, the reverse of the order in the extension test above.
        NApplication.getApplicationSharedPreferences().edit().putString("SIPpbxPassword", "third").commit();
        NApplication.getApplicationSharedPreferences().edit().putString("SIPpbxExtension", "102").commit();
        idle();
        assertTrue(sip.isRegistered());
    }

    @Test
    public void anAnsweredIncomingCallGetsNoCallingCardDigits() {
        // Calling card 999 is set before the service starts, so the dial below goes through it.
        NApplication.getApplicationSharedPreferences().edit().putString("ccCallingCardNumber", "999").commit();
        startSip("secret");
        registerPeer();
        sip.dialNumber("101"); // through calling card 999, which no one answers
        idle();
        Call in = new Call(peer, -1);
        in.makeCall("sip:100@localhost", new CallOpParam(true));
        idle();
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        screen.get().findViewById(R.id.call_answer_incoming).performClick();
        idle();
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, in.getInfo().getState());
        // No log line under tag SIP mentions DTMF, so no calling-card digits were sent on the
        // answered call.
        assertTrue(ShadowLog.getLogsForTag("SIP").stream().noneMatch(log -> log.msg.contains("DTMF")));
        screen.pause().stop().destroy();
    }

    @Test
    public void aSecondIncomingCallLeavesOneRingtonePlaying() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each media source reports a 1000 ms duration, so ringtone players can be prepared and
        // started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Collects each created player's shadow so the started ones can be counted later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        startSip("secret");
        registerPeer();
        new Call(peer, -1).makeCall("sip:100@localhost", new CallOpParam(true));
        new Call(peer, -1).makeCall("sip:100@localhost", new CallOpParam(true));
        idle();
        // Two incoming calls, yet exactly one player ends in the started state.
        assertEquals(1, players.stream().filter(p -> p.getState() == ShadowMediaPlayer.State.STARTED).count());
    }

    @Test
    public void aMediaVolumeRaisedAfterARingStaysAfterALaterCall() {
        // Ring volume is set to 50; the music stream is put at 0 before the first ring.
        NApplication.getApplicationSharedPreferences().edit().putInt("SIPringVolume", 50).commit();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        startSip("secret");
        registerPeer();
        AudioManager audio = sip.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        Call in = new Call(peer, -1);
        in.makeCall("sip:100@localhost", new CallOpParam(true));
        idle();
        in.hangup(op(pjsip_status_code.PJSIP_SC_OK));
        idle();
        // Music volume is raised to 5 after the ring; the later outgoing call, declined by the
        // peer, must leave it at 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        sip.dialNumber("101");
        idle();
        peer.call.hangup(op(pjsip_status_code.PJSIP_SC_DECLINE));
        idle();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
