package ch.newvoice.mobicall.fcm;

import static at.newvoice.mobicall.DeviceJobs.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J22: a push message's data key reaches the part of the app the service hands it to. */
@RunWith(RobolectricTestRunner.class)
public class FcmMessagingServiceTest {
    private static final String ALARM = "<alarm ref=\"7\" alarmkey=\"1\" vp=\"300\" prio=\"1\"><message><subject>Fire, hall 2</subject>"
            + "<textmsg>Leave the building</textmsg></message></alarm>";

    private static Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }

    @Test
    public void alertGoesToTheServerLinkAsPopup() {
        startMobiService();
        Robolectric.buildService(FcmMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("server").addData("alert", ALARM).build());
        idle();

        assertEquals(ALARM, lastBroadcast("NV3G_POPUP_OVER_FCM").getStringExtra("nv3gpopup"));
    }
}
