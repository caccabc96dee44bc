/*
 * Robolectric tests of the pop-up that a new alarm record brings up. Before each test the alarm
 * record 4712 goes through handleIncomingRecord, the next activity the service started must be
 * PopUpActivity, and that activity is built from the same intent. After each test the activity is
 * taken down. The tests cover OK leading to the details, a wrong and a right confirmation ID, and
 * the tray notifications, whose content intents must open RecordsActivity and carry each record's
 * own notification ID.
 */
package at.newvoice.mobicall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.SystemNotificationManager;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.ui.details.DetailActivity;
import at.newvoice.mobicall.ui.records.RecordsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A new record opens the full-screen pop-up and the tray notification; OK opens its details. */
@RunWith(RobolectricTestRunner.class)
public class PopUpScreenTest {
    /**
     * Set again for every test in arrive, so tests share no record or activity.
     */
    private MSGRecord record;
    private ActivityController<PopUpActivity> controller;
    private PopUpActivity popUp;

    @Before
    public void arrive() {
        MobiService service = ScreenTestHost.start();
        record = new MSGRecord();
        record.setId("4712");
        record.setType(MSGRecord.TYPE_ALARM);
        record.setTitle("Fall detected");
        record.setMessage("Ward B");
        NApplication.CONTEXT.getRecordsOwner().handleIncomingRecord(record);

        // The pop-up must be started by the service itself, so the intent is taken from the
        // service's shadow.
        Intent launched = shadowOf(service).getNextStartedActivity();
        assertEquals(PopUpActivity.class.getName(), launched.getComponent().getClassName());
        // Built from the launched intent so the pop-up gets the same extras that the service put
        // into it.
        controller = Robolectric.buildActivity(PopUpActivity.class, launched).setup();
        popUp = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void close() {
        // Pause, stop and destroy, in lifecycle order, end the activity that setup resumed.
        controller.pause().stop().destroy();
    }

    @Test
    public void okOnThePopUpOpensTheRecordsDetails() {
        assertEquals("Fall detected", ((TextView) popUp.findViewById(R.id.popup_title)).getText().toString());

        popUp.findViewById(R.id.popup_btn_accept).performClick();

        Intent next = shadowOf(popUp).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        // The details intent carries the record's notification ID under "MSGRESPONSE"; the default
        // of -1 makes a missing extra fail.
        assertEquals(record.getNotificationID(), next.getIntExtra("MSGRESPONSE", -1));
        assertFalse(record.isUnread());
        assertTrue(popUp.isFinishing());
    }

    @Test
    public void aWrongConfirmationIdKeepsTheDetailsClosed() {
        // These are set after the pop-up is built, so the test passes only if the accept handler
        // reads the record's confirmation settings at click time.
        record.setConfirmationType(MSGRecord.CONF_TYPE_IDPWD);
        record.setConf_password("1234");
        ((EditText) popUp.findViewById(R.id.popup_et_id)).setText("9999");

        // The entered ID 9999 does not match 1234, so no activity may start and the pop-up stays
        // open.
        popUp.findViewById(R.id.popup_btn_accept).performClick();

        assertNull(shadowOf(popUp).getNextStartedActivity());
        assertFalse(popUp.isFinishing());
    }

    @Test
    public void theRightConfirmationIdAcceptsTheAlarm() {
        record.setConfirmationType(MSGRecord.CONF_TYPE_IDPWD);
        record.setConf_password("1234");
        ((EditText) popUp.findViewById(R.id.popup_et_id)).setText("1234");

        popUp.findViewById(R.id.popup_btn_accept).performClick();

        // A matching ID must store a local response whose status is 1 and still open the details.
        assertEquals(1, record.getLastLocalResponse().RESPONSE_STATUS);
        assertEquals(DetailActivity.class.getName(), shadowOf(popUp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRecordAlsoShowsInTheTrayAndOpensTheMainScreen() {
        NotificationManager tray = (NotificationManager) NApplication.CONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tray notification is looked up under the record's own notification ID.
        Notification shown = shadowOf(tray).getNotification(record.getNotificationID());

        // Unwraps the pending intent of the notification to see which activity it would open.
        Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(RecordsActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void eachTrayNotificationOpensWithItsOwnRecord() {
        // A second alarm, 4713, so that two notifications exist at the same time.
        MSGRecord second = new MSGRecord();
        second.setId("4713");
        second.setType(MSGRecord.TYPE_ALARM);
        second.setTitle("Smoke");
        NApplication.CONTEXT.getRecordsOwner().handleIncomingRecord(second);

        NotificationManager tray = (NotificationManager) NApplication.CONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);
        // The extra key is the package name, a dot and the NOTIFICATION_ID constant.
        String key = NApplication.CONTEXT.getPackageName() + "." + SystemNotificationManager.NOTIFICATION_ID;
        for (MSGRecord r : new MSGRecord[]{record, second}) {
            // If both notifications carried the same intent extras, one of the two comparisons
            // would fail.
            Intent opened = shadowOf(shadowOf(tray).getNotification(r.getNotificationID()).contentIntent).getSavedIntent();
            assertEquals(r.getNotificationID(), opened.getIntExtra(key, 0));
        }
    }
}
