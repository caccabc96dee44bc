/*
 * Runs the phone program in this test's sandbox and the watch program in each nested Watch… class,
 * which JUnitCore runs under WearTestRunner on a second thread, the two linked through the data
 * layer folder named by the wearable.dir property. While the watch runs, watch() keeps idling the
 * phone's main looper and running any phone steps it was given. The two sides share the JVM's
 * system properties, so watch.step works as a handshake: the watch sets opened and the phone step
 * answers once, setting accepted. Some tests also start an alarm server, either as a separate JVM
 * that logs to a file or as StandInServer, and check what the phone sent to it.
 */
package at.newvoice.mobicall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.GridPagerAdapter;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WearableListView;
import android.widget.TextView;

import at.newvoice.mobicall.mobiwear.messageapi.CommunicatorService;
import at.newvoice.mobicall.net.StandInServer;
import at.newvoice.mobicall.records.Attachment;
import at.newvoice.mobicall.records.MSGLaunchables;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.records.MSGResponse;
import at.newvoice.mobicall.ui.welcome.WelcomeController;
import at.newvoice.mobicall.xml.incoming.RecordUpdateParsing;

import java.io.File;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The phone program runs here and the watch program beside it in its own sandbox; they meet
 * through the data layer's folder, as a paired phone and watch do.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class WatchLinkTest {
    /**
     * A new folder for each test, so no test sees another test's data layer messages.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Checks the condition every 20 ms, idling the main looper in between, for at most 120 s; the
     * condition is then checked one last time, so a timeout fails the test with an assertion
     * error.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 120000; // generous: the machines are shared and may be loaded
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the watch program's part beside this phone, whose main looper keeps running meanwhile (and the phone's steps). */
    static void watch(Class<?> part, Runnable... phoneSteps) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local variable; it is read only
        // after the thread has ended.
        Result[] result = new Result[1];
        Thread t = new Thread(() -> result[0] = JUnitCore.runClasses(part));
        t.start();
        // The loop has no limit of its own and ends when the watch's run ends. Each step runs
        // again every round, so a step must guard itself so that it acts only once.
        while (t.isAlive()) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            for (Runnable step : phoneSteps) step.run();
        }
        // Each failure on the watch's side fails this test with the watch's stack trace; an empty
        // result passes.
        for (Failure failure : result[0].getFailures()) fail(failure.getTrace());
    }

    @Before
    public void dataLayerFolder() {
        // Set before each test, so that the phone and the watch run in the same JVM read the same
        // folder.
        System.setProperty("wearable.dir", folder.getRoot().getPath());
    }

    @Test
    public void recordOnThePhoneIsListedAndAnsweredOnTheWatch() throws Exception {
        MobiService phone = Robolectric.buildService(MobiService.class).create().startCommand(0, 1).get();
        MSGRecord alarm = new MSGRecord();
        alarm.setId("4711");
        alarm.setType(MSGRecord.TYPE_ALARM);
        alarm.setTitle("Fire in hall 2");
        alarm.setMessage("Take the east stairs");
        alarm.setStatusType("RE");
        // The phone holds the alarm and is marked connected before the watch starts, so the
        // watch's list can show it.
        phone.handleIncomingAlarm(alarm);
        phone.setConnected();

        watch(WatchAnswersRecord.class);

        MSGRecord held = NApplication.CONTEXT.getLatestEscalationByJobID("4711");
        await(() -> NApplication.OUTGOING_Q.contains(held));
        // The record the watch accepted is queued to go out, and its last local response has the
        // status 1 that the watch's accept button produced.
        assertEquals(1, held.getLastLocalResponse().RESPONSE_STATUS);
    }

    @Test
    public void taskChosenAndConfirmedOnTheWatchIsLaunchedByThePhone() throws Exception {
        // A random port from 20000 to 39999, for the server started in its own process.
        int port = 20000 + new java.util.Random().nextInt(20000);
        File log = folder.newFile("server.log");
        // Starts the server's single source file with the java launcher in a separate JVM, and
        // sends its output and errors to the log that the test reads.
        Process server = new ProcessBuilder("java", "stubs/server/AlarmServer.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(log).start();
        try {
            // read() gives an empty string while the log cannot be read, so these waits simply go
            // on polling.
            await(() -> read(log).contains("Alarm stand-in server on port"));
            NApplication app = NApplication.CONTEXT;
            startPhone(port);
            // Waits until the server has logged its second link, that is, until the phone has
            // connected to it.
            await(() -> read(log).contains("second link"));
            // the alarm list as the server link hands it over (RequestHandler, message 103)
            MSGLaunchables lists = new MSGLaunchables();
            lists.addTask("Cleaning", "10", "Cleaning needed");
            app.getLaunchablesOwner().setLaunchables(lists);

            watch(WatchLaunchesTask.class);

            String sent = read(log);
            // The text typed on the watch's confirmation screen must have reached the server, as
            // shown by the server's log.
            assertTrue(sent, sent.contains("Cleaning done"));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void taskAcceptedOnThePhoneShowsItsActionsOnTheWatch() throws Exception { // record updates reach the watch
        MobiService phone = Robolectric.buildService(MobiService.class).create().startCommand(0, 1).get();
        MSGRecord task = new MSGRecord();
        task.setId("4712");
        task.setType(MSGRecord.TYPE_TASK);
        task.setTitle("Clean room 12");
        task.setStatusType("RE");
        phone.handleIncomingAlarm(task);
        phone.setConnected();
        // Cleared because system properties outlive a test; a value left over from another run
        // would set off the phone step too early.
        System.setProperty("watch.step", "");

        watch(WatchShowsTaskActions.class, () -> {
            // Runs only once the watch has opened the task; setting accepted straight away keeps
            // later rounds from accepting again.
            if (!"opened".equals(System.getProperty("watch.step"))) return;
            System.setProperty("watch.step", "accepted");
            MSGRecord held = NApplication.CONTEXT.getLatestEscalationByJobID("4712");
            NApplication.CONTEXT.getRecordsOwner().respondWithAcceptance(held);
            // the server confirms the acceptance
            phone.handleIncomingRecordUpdate(RecordUpdateParsing.parse("<update ref=\"4712\" originator=\"p\" status=\"confirmed\" changemessage=\"yes\"/>", "p"));
        });
    }

    @Test
    public void pictureOfARecordIsShownOnTheWatchsAttachmentPage() throws Exception { // attachments by fileId
        StandInServer server = new StandInServer();
        MobiService phone = startPhone(server.port);
        try {
            // The phone must be connected to the server before the alarm arrives.
            await(phone::isConnectedToAnyServer);
            MSGRecord alarm = new MSGRecord();
            alarm.setId("4713");
            alarm.setType(MSGRecord.TYPE_ALARM);
            alarm.setTitle("Door 3 open");
            alarm.setTimeStamp(System.currentTimeMillis()); // the server keeps 24 hours
            Attachment picture = new Attachment();
            picture.type = Attachment.ATTACHMENT_IMAGE;
            picture.fileId = "4713_1";
            alarm.addAttachment(picture);
            phone.handleIncomingAlarm(alarm);

            watch(WatchShowsAttachment.class);

            // The watch's picture page made the phone ask the server for the attachment by its
            // fileId.
            assertNotNull(server.await("<getdata id=\"4713_1\"", 0));
        } finally {
            server.stop();
        }
    }

    @Test
    public void taskCommentWrittenOnTheWatchReachesTheServerWithSubjectAndText() throws Exception {
        StandInServer server = new StandInServer();
        MobiService phone = startPhone(server.port);
        try {
            await(phone::isConnectedToAnyServer);
            MSGRecord task = new MSGRecord();
            task.setId("4714");
            task.setType(MSGRecord.TYPE_TASK);
            task.setTaskID("77");
            task.setTitle("Clean room 14");
            task.setStatusType("RE");
            task.setTimeStamp(System.currentTimeMillis()); // the server keeps 24 hours
            phone.handleIncomingAlarm(task);

            watch(WatchCommentsTask.class);

            // The server's await is polled within this await, with its checked exception wrapped,
            // because a BooleanSupplier cannot throw one.
            await(() -> {
                try {
                    return server.await("subject=\"Room 14\" message=\"Mop missing\"", 0) != null;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        } finally {
            server.stop();
        }
    }

    @Test
    public void acceptedRecordPastItsValidityIsClosedAsUnanswered() throws Exception { // the phone's record watch thread
        MSGRecord alarm = new MSGRecord();
        alarm.setId("4715");
        alarm.setType(MSGRecord.TYPE_ALARM);
        alarm.setStatusType("RE");
        // A validity that ended 1 ms after the epoch, so the record has expired as soon as the
        // thread first checks it.
        alarm.setValidEndTimeStamp(1L);
        MSGResponse accepted = new MSGResponse();
        accepted.RESPONSE_STATUS = 1;
        alarm.addResponseMSG(accepted);
        MobiWatchThread thread = new MobiWatchThread(NApplication.CONTEXT);
        thread.addRecordToMonitor(alarm);
        thread.start();

        // The watch thread marks the expired record NA; it is stopped only after that, so the
        // thread does not go on running into the next test.
        await(() -> "NA".equals(alarm.getStatusType()));
        thread.stopThisThread();
        assertEquals(MSGResponse.STATUS_NO_ANSWER, alarm.getLastLocalResponse().RESPONSE_STATUS);
        // Closing the record also marks it as read.
        assertFalse(alarm.isUnread());
    }

    /** The phone, its welcome flow done, started against the alarm server stand-in on this port. */
    static MobiService startPhone(int port) {
        // Sets the ANDROID_ID and an empty Wi-Fi scan list before the service runs.
        StartApp.playDevice();
        NApplication.getApplicationSharedPreferences().edit().putString("ebServerIP", "127.0.0.1")
                .putString("ebServerPort", String.valueOf(port)).putString("ebClientID", "100").commit();
        // Marks the welcome flow done, together with the server preferences written above; all of
        // this is committed before the service is created, because the test expects that start to
        // connect to this server.
        RuntimeEnvironment.getApplication().getSharedPreferences(WelcomeController.WELCOME_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .putBoolean(WelcomeController.FIRST_APP_START_COMPLETE_KEY, true).commit();
        return Robolectric.buildService(MobiService.class).create().startCommand(0, 1).get();
    }

    static String read(File f) {
        try {
            // Any read error gives "", so a file that is not there yet reads as a log that is
            // still empty.
            return new String(java.nio.file.Files.readAllBytes(f.toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @RunWith(WearTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class WatchLaunchesTask {
        @Test
        public void launchesWithConfirmation() throws Exception {
            NVWApplication app = (NVWApplication) RuntimeEnvironment.getApplication();
            // Built with the intent that the watch application started at creation, so the service
            // receives that same intent.
            CommunicatorService service = Robolectric.buildService(CommunicatorService.class, shadowOf(app).getNextStartedService()).create().get();
            // Waits for the task list to arrive from the phone.
            await(() -> service.getLaunchList() != null);
            Intent tasks = new Intent(app, LaunchActivity.class).putExtra(LaunchActivity.NV_EXTRA_LAUNCH_TYPE, 1);
            LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, tasks).setup().get();
            WearableListView list = launch.findViewById(R.id.launch_list_view);
            await(() -> list.getChildCount() > 0);
            list.getChildAt(0).performClick();

            // The chosen task opens LaunchConfirmation for a result; the test builds that activity
            // itself, types the text and presses accept.
            Intent confirm = shadowOf(launch).getNextStartedActivityForResult().intent;
            LaunchConfirmation confirmation = Robolectric.buildActivity(LaunchConfirmation.class, confirm).setup().get();
            ((TextView) confirmation.findViewById(R.id.message)).setText("Cleaning done");
            confirmation.findViewById(R.id.accept_btn).performClick();
            // The confirmation's result is handed back to the launcher by hand, as Robolectric
            // does not deliver results between activities.
            shadowOf(launch).receiveResult(confirm, shadowOf(confirmation).getResultCode(), shadowOf(confirmation).getResultIntent());

            // After a confirmed launch the launcher finishes and shows the platform's success
            // confirmation.
            await(() -> launch.isFinishing());
            Intent shown = shadowOf(launch).getNextStartedActivity();
            assertEquals(ConfirmationActivity.class.getName(), shown.getComponent().getClassName());
            assertEquals(ConfirmationActivity.SUCCESS_ANIMATION, shown.getIntExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, 0));
        }
    }

    /** The watch's part: its link service runs, and the one record it lists, with this title, is opened; gives the record's pages. */
    static GridViewPager openTheListedRecord(String title) throws InterruptedException {
        NVWApplication app = (NVWApplication) RuntimeEnvironment.getApplication();
        // Runs the service from the intent the watch application started, as the phone link needs.
        Robolectric.buildService(CommunicatorService.class, shadowOf(app).getNextStartedService()).create();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WearableListView list = main.findViewById(R.id.records_list);
        // Exactly one record must be listed, and it must be the one with this title.
        await(() -> list.getChildCount() == 1);
        assertEquals(title, ((TextView) list.getChildAt(0).findViewById(R.id.recrods_tag_title)).getText().toString());
        list.getChildAt(0).performClick();
        // The record view is built from the intent that the click started; the test returns once
        // the pager has its adapter.
        AlarmViewActivity view = Robolectric.buildActivity(AlarmViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        GridViewPager pager = view.findViewById(R.id.pager);
        await(() -> pager.getAdapter() != null);
        return pager;
    }

    @RunWith(WearTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class WatchShowsTaskActions {
        @Test
        public void showsTheActionsOfTheAcceptedTask() throws Exception {
            GridPagerAdapter pages = openTheListedRecord("Clean room 12").getAdapter();
            // Before the phone accepts, the last row holds two actions.
            assertEquals(2, pages.getColumnCount(pages.getRowCount() - 1)); // accept, reject
            // Tells the phone's step that the task is open, so the phone now accepts it.
            System.setProperty("watch.step", "opened");
            // suspend, comment, close positive, close negative
            await(() -> pages.getColumnCount(pages.getRowCount() - 1) == 4);
        }
    }

    @RunWith(WearTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class WatchShowsAttachment {
        @Test
        public void showsThePicture() throws Exception {
            GridViewPager pager = openTheListedRecord("Door 3 open");
            pager.setCurrentItem(2, 1); // the attachments' row, its first picture
            shadowOf(Looper.getMainLooper()).idle();
            // The page fragment is looked up by the tag page:2:1, which matches the row and column
            // just selected.
            android.view.View page = ((Activity) pager.getContext()).getFragmentManager().findFragmentByTag("page:2:1").getView();
            // The background becomes a bitmap only once the picture has arrived by way of the
            // phone.
            await(() -> page.findViewById(R.id.attachment_layout).getBackground() instanceof BitmapDrawable);
            assertNotNull(((BitmapDrawable) page.findViewById(R.id.attachment_layout).getBackground()).getBitmap());
        }
    }

    @RunWith(WearTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class WatchCommentsTask {
        @Test
        public void sendsTheComment() throws Exception {
            AlarmViewActivity view = (AlarmViewActivity) openTheListedRecord("Clean room 14").getContext();
            view.sendTaskComment(); // the comment page's button
            // The comment button opens LaunchConfirmation for a result, where the subject and text
            // are filled in.
            Intent ask = shadowOf(view).getNextStartedActivityForResult().intent;
            LaunchConfirmation confirmation = Robolectric.buildActivity(LaunchConfirmation.class, ask).setup().get();
            ((TextView) confirmation.findViewById(R.id.subject)).setText("Room 14");
            ((TextView) confirmation.findViewById(R.id.message)).setText("Mop missing");
            confirmation.findViewById(R.id.accept_btn).performClick();
            shadowOf(view).receiveResult(ask, shadowOf(confirmation).getResultCode(), shadowOf(confirmation).getResultIntent());
            // The view finishes once the comment has been sent.
            await(view::isFinishing);
        }
    }

    @RunWith(WearTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class WatchAnswersRecord {
        @Test
        public void listsAndAccepts() throws Exception {
            GridViewPager pager = openTheListedRecord("Fire in hall 2");
            Activity view = (Activity) pager.getContext();
            // Selects the last row, whose first page holds the accept button.
            pager.setCurrentItem(pager.getAdapter().getRowCount() - 1, 0);
            shadowOf(Looper.getMainLooper()).idle();
            view.findViewById(R.id.accept_btn).performClick();
            // Accepting finishes the view straight away, before the phone has answered.
            assertTrue(view.isFinishing());
        }
    }
}
