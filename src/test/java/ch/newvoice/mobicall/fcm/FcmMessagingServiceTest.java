/*
 * Sends one pushed alert through FcmMessagingService and checks two effects: the raw alarm XML is
 * rebroadcast as NV3G_POPUP_OVER_FCM, and the records store then holds a single alarm record.
 * Beforehand the server address points at a free local port with nothing listening, MobiService is
 * started, and the test waits until a MobiCallXmlSocket receiver is registered.
 */
package ch.newvoice.mobicall.fcm;

import static at.newvoice.mobicall.DeviceTestHelpers.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

import java.net.ServerSocket;
import java.util.Vector;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.ui.welcome.WelcomeController;
import at.newvoice.mobicall.xml.MobiCallXmlSocket;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A pushed alert reaches the server link as a popup and lands in the records. */
@RunWith(RobolectricTestRunner.class)
public class FcmMessagingServiceTest {
    /**
     * This exact string is later compared with the broadcast extra, so it must pass through
     * unchanged.
     */
    private static final String ALARM = "<alarm ref=\"7\" alarmkey=\"1\" vp=\"300\" prio=\"1\" escalationCounter=\"0\"><message><subject>Fire, hall 2</subject>"
            + "<textmsg>Leave the building</textmsg></message></alarm>";

    /**
     * Returns the last broadcast sent with the given action, or null if there is none; a null
     * makes the assertion that uses it fail with a NullPointerException.
     */
    private static Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }

    @Test
    public void alertLandsInTheRecords() throws Exception {
        int closedPort;
        // Binding port 0 obtains a free port, and closing the socket at once leaves that port with
        // nothing listening.
        try (ServerSocket probe = new ServerSocket(0)) {
            closedPort = probe.getLocalPort();
        }
        // The first app start is marked complete before MobiService starts.
        app().getSharedPreferences(WelcomeController.WELCOME_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .putBoolean(WelcomeController.FIRST_APP_START_COMPLETE_KEY, true).commit();
        NApplication.getApplicationSharedPreferences().edit().putString("ebServerIP", "127.0.0.1")
                .putString("ebServerPort", String.valueOf(closedPort)).putString("ebClientID", "4711").commit();
        startMobiService();
        // the server link (its XML socket takes the pushed popups) is set up on its own thread
        for (int i = 0; i < 2400 && !xmlSocketListens(); i++) {
            // Up to 2400 rounds of 50 ms, about 120 s of wall time, idling the looper each round
            // so a registration posted to it can run.
            Thread.sleep(50);
            idle();
        }

        // onMessageReceived is called directly on a built service, with the alarm XML as the data
        // value under key alert.
        Robolectric.buildService(FcmMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("server").addData("alert", ALARM).build());
        idle();

        assertEquals(ALARM, lastBroadcast("NV3G_POPUP_OVER_FCM").getStringExtra("nv3gpopup"));
        Vector<MSGRecord> records = NApplication.CONTEXT.getRecordsOwner().getRecordsData().getAllRecords();
        // The record list doubles as the failure message, so a wrong count shows what was stored.
        assertEquals(records.toString(), 1, records.size());
        assertEquals(MSGRecord.TYPE_ALARM, records.get(0).getType());
    }

    /**
     * True as soon as any registered receiver is a MobiCallXmlSocket.
     */
    private static boolean xmlSocketListens() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof MobiCallXmlSocket) return true;
        }
        return false;
    }
}
