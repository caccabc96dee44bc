/*
 * Drives the record detail screen under Robolectric. Setup hands one alarm record to the records
 * owner, and each test opens DetailActivity with that record's notification ID, clicks an answer
 * button, and checks the record's status, the outgoing queue or the latest toast. The longest test
 * connects MobiService to a StandInServer on this machine and has the server send a task. It then
 * answers that task with accept, comment, suspend, continue and close, waiting between steps on
 * the record's status or on the lines the server receives. The main looper is idled after each
 * launch and click, so posted UI work runs before anything is read.
 */
package at.newvoice.mobicall.ui.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.net.StandInServer;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.ui.ScreenTestHost;
import at.newvoice.mobicall.ui.welcome.WelcomeController;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A record from RecordsOwner shown on the detail screen and answered there. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreenTest {
    /**
     * Alarm record registered in setup and marked read; tests change its callback or end-time
     * fields before they open the screen.
     */
    private MSGRecord record;
    /**
     * Service returned by ScreenTestHost.start; only the server test uses it, to connect and to
     * poll its connection state.
     */
    private MobiService service;

    @Before
    public void receive() {
        service = ScreenTestHost.start();
        record = new MSGRecord();
        record.setId("4711");
        record.setType(MSGRecord.TYPE_ALARM);
        record.setTitle("Fire in room 12");
        record.setMessage("Smoke detector 3");
        // The record goes to the records owner before it is marked read; the screen later finds it
        // through the notification ID carried in the intent.
        NApplication.CONTEXT.getRecordsOwner().handleIncomingRecord(record);
        record.markAsRead();
    }

    /**
     * Unlike tap, it neither asserts that the button is shown nor idles after the click, so the
     * expired-record test can click a refused accept and check the state right after.
     */
    private void tapAccept() {
        Intent intent = new Intent(NApplication.CONTEXT, DetailActivity.class)
                .putExtra(DetailActivity.EXTRA_MSG_NOTIFICATION_ID, record.getNotificationID());
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // Runs the work that setup posted to the main looper, so the screen is filled in before
        // the click.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.detail_btn_accept).performClick();
    }

    @Test
    public void acceptOnTheDetailScreenAnswersTheRecord() {
        tapAccept();

        // O is the status an accepted record gets, and the record must also sit in the outgoing
        // queue.
        assertEquals("O", record.getStatusType());
        assertTrue(NApplication.OUTGOING_Q.contains(record));
    }

    /** Opens the record on the detail screen and taps the button, which the answer bar shows. */
    private static void tap(MSGRecord r, int button) {
        Intent intent = new Intent(NApplication.CONTEXT, DetailActivity.class)
                .putExtra(DetailActivity.EXTRA_MSG_NOTIFICATION_ID, r.getNotificationID());
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Fails if the button is hidden, so a click on a view the user could not see never counts
        // as an answer.
        assertTrue(activity.findViewById(button).isShown());
        activity.findViewById(button).performClick();
        // The second idle lets dialogs and toasts posted by the click appear before the caller
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the app's network threads work, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Deadline of 30 s; each round checks the condition, fails with timed out once past the
        // deadline, then drains the main looper and sleeps 20 ms so the network threads can
        // progress.
        long end = System.currentTimeMillis() + 30000; // generous: the machines are shared
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void aTaskFromTheServerIsAnsweredYesCommentSuspendContinueClose() throws Exception { // through the stand-in server
        StandInServer server = new StandInServer();
        // Points the app at the server's port with client ID phone7, and marks the welcome flow's
        // first start as complete before connecting.
        NApplication.getApplicationSharedPreferences().edit().putString("ebServerIP", "127.0.0.1")
                .putString("ebServerPort", String.valueOf(server.port)).putString("ebClientID", "phone7").commit();
        NApplication.CONTEXT.getSharedPreferences(WelcomeController.WELCOME_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .putBoolean(WelcomeController.FIRST_APP_START_COMPLETE_KEY, true).commit();
        service.connect();
        waitFor(() -> service.isConnectedToAnyServer());
        // The server pushes a task; the wait reads the first listed record until its title is
        // Clean, the text before the bar in the command.
        server.command("task Clean | Room 12");
        waitFor(() -> NApplication.CONTEXT.getRecordsData().getAllRecords().get(0).getTitle().equals("Clean"));
        MSGRecord task = NApplication.CONTEXT.getRecordsData().getAllRecords().get(0);

        tap(task, R.id.detail_btn_accept); // yes
        // Waits for both status O and the SERVER_ACCEPTED flag of the last local response, so
        // every later answer starts from an acknowledged accept.
        waitFor(() -> "O".equals(task.getStatusType()) && task.getLastLocalResponse().SERVER_ACCEPTED);
        // The other button opens the task dialog, whose typed message must reach the server on a
        // line that also carries the comment status.
        tap(task, R.id.detail_btn_other);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_task_et_message)).setText("Mop is out");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        assertTrue(server.await("message=\"Mop is out\"", 30000).contains("status=\"comment\""));
        tap(task, R.id.detail_btn_suspend);
        waitFor(() -> "S".equals(task.getStatusType()));
        // After suspend has set S, the same accept button answers continue; here only the server's
        // received line is checked.
        tap(task, R.id.detail_btn_accept); // continue
        assertNotNull(server.await("status=\"continued\"", 30000));
        // The close button gives status C; the server is stopped only after that wait succeeds.
        tap(task, R.id.detail_btn_close_posetive);
        waitFor(() -> "C".equals(task.getStatusType()));
        server.stop();
    }

    @Test
    public void anInternalCallbackWithoutSipSaysSipIsDisabled() {
        // An INT callback with number 201 while SIP is not enabled must make the callback button
        // show the sip_disabled text as a toast.
        record.setCallbackType("INT");
        record.setCallbackNumber("201");

        tap(record, R.id.detail_callback_btn);

        assertEquals(NApplication.CONTEXT.getString(R.string.sip_disabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anExpiredRecordIsNotAccepted() {
        // An end timestamp of 1 ms after the epoch lies in the past, so the accept click must
        // neither set O nor queue the record.
        record.setValidEndTimeStamp(1L);

        tapAccept();

        assertFalse("O".equals(record.getStatusType()));
        assertFalse(NApplication.OUTGOING_Q.contains(record));
    }
}
