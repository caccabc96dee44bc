/*
 * Exercises MobiService's link to an alarm server against StandInServer listening on loopback.
 * Each case points the shared preferences at the server's port and starts the service. It then
 * drives the service with commands sent through the server and with calls into the app. It checks
 * what the server received, which broadcasts arrived, and what the foreground notification says.
 * Because the links run on their own threads, cases poll with waitFor, which also runs the main
 * looper. tearDown waits for MobiCallXmlSocket threads to end, so their last posts do not leak
 * into the next case.
 */
package at.newvoice.mobicall.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.ListView;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.StartApp;
import at.newvoice.mobicall.alarmLaunching.TaeAlarmBroadcast;
import at.newvoice.mobicall.dialogs.CameraViewDialog;
import at.newvoice.mobicall.location.LocationService;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.ui.records.RecordsActivity;
import at.newvoice.mobicall.ui.welcome.WelcomeController;
import at.newvoice.mobicall.xml.MobiCallXmlSocket;

import ch.newvoice.mobicall.crypt.EncryptedInputStream;
import ch.newvoice.mobicall.fcm.FcmMessagingService;
import ch.newvoice.mobicall.settings.MobicallServerSettings;
import ch.newvoice.mobicall.crypt.EncryptedOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** The phone's link to the alarm server, run against the stand-in server (stubs/server) on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AlarmServerLinkTest {
    /**
     * Can be replaced within a case when a fresh server is needed on the same port; tearDown stops
     * whichever instance is current.
     */
    private StandInServer server;
    private ServiceController<MobiService> controller;
    private MobiService service;
    /**
     * Only action names are kept, so cases check that an action arrived, not its extras. JUnit
     * builds a new instance per case, so the list starts empty each time.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /** Points the settings at the stand-in, as the settings screen would, and starts the service. */
    private void start(String... serverOptions) throws Exception {
        server = new StandInServer(serverOptions);
        startService(server.port);
    }

    private void startService(int port) {
        NApplication app = NApplication.CONTEXT;
        MobiService.MASTER_SERVER_SETTINGS = new MobicallServerSettings(); // as in a fresh process
        // Both static settings objects are replaced, since earlier cases connect the master, the
        // supervisor, or both.
        MobiService.SUPERVISOR_SERVER_SETTINGS = new MobicallServerSettings();
        StartApp.playDevice();
        // commit() writes synchronously, so the service created below reads these values. The port
        // is this case's server, so each case talks only to its own server.
        NApplication.getApplicationSharedPreferences().edit().putString("ebServerIP", "127.0.0.1")
                .putString("ebServerPort", String.valueOf(port)).putString("ebClientID", "phone7")
                .putString("fcm_token", "standin-token").commit();
        // Sets the welcome file's first-start-complete flag before the service starts.
        app.getSharedPreferences(WelcomeController.WELCOME_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .putBoolean(WelcomeController.FIRST_APP_START_COMPLETE_KEY, true).commit();
        // Receivers are registered before the service starts, so a connection error raised during
        // its first attempt is not missed.
        listen("at.newvoice.mobicall.INTENT_ACTION_LAUNCHMESSAGE_CONFIRMED", "NV_CONNECTION_ERROR", "NV_SITE_SURVEY_RECEIVED");
        // Robolectric's media player needs media info for each data source. Every source is
        // reported as 500 ms long with no preparation delay, so sounds the service plays can be
        // prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Flags 0 and start id 1, as for a first start.
        controller = Robolectric.buildService(MobiService.class).create().startCommand(0, 1);
        service = controller.get();
    }

    private void startConnected(String... serverOptions) throws Exception {
        start(serverOptions);
        // Being connected is not enough: the alarm-list request shows the service went past login
        // into its normal requests.
        waitFor("login and the list request", () -> service.isConnectedToAnyServer() && received("getAlarmList") != null);
    }

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String a : actions) filter.addAction(a);
        NApplication.CONTEXT.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private String received(String fragment) {
        try {
            // Callers treat null as "not received yet". Checked exceptions are wrapped so the
            // helper can be used inside BooleanSupplier lambdas.
            return server.await(fragment, 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper while the app's network threads work, until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 120000; // generous: the machines are shared and may be loaded
        // Each round idles the main looper, so results the network threads posted there are
        // handled, then sleeps 20 ms. A condition that turns true after 300 ms takes about 15
        // rounds.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs anything posted at the same moment, so assertions after waitFor see
        // its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** This build has no Firebase configuration, so the FCM token job would throw once the clock runs: it is taken off. */
    private static void withoutFcmTokenJob() throws Exception {
        // Both fields are private statics, reached by reflection; get(null) reads them because
        // they are static.
        Field handler = FcmMessagingService.class.getDeclaredField("mainThreadHandler");
        Field job = FcmMessagingService.class.getDeclaredField("tokenRefreshJob");
        handler.setAccessible(true);
        job.setAccessible(true);
        ((Handler) handler.get(null)).removeCallbacks((Runnable) job.get(null));
    }

    private String notificationText() {
        // Reads the text of the last notification the service went foreground with. String.valueOf
        // turns a missing text into "null" instead of throwing.
        return String.valueOf(shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static Intent started(String activity) {
        // Drains the started-activity queue until an intent for the named class appears. Intents
        // before it are discarded, and null is returned once the queue is empty.
        Intent next;
        do next = shadowOf(NApplication.CONTEXT).getNextStartedActivity();
        while (next != null && !activity.equals(next.getComponent().getClassName()));
        return next;
    }

    /**
     * Returns the first record whose title equals subject, or null. Cases use the subject they
     * sent through the server as the key.
     */
    private MSGRecord record(String subject) {
        for (MSGRecord r : NApplication.CONTEXT.getRecordsData().getAllRecords())
            if (subject.equals(r.getTitle())) return r;
        return null;
    }

    @After
    public void tearDown() throws Exception {
        // Each part is null-checked because a case can fail before either is created.
        if (controller != null) controller.destroy();
        if (server != null) server.stop();
        // The links' reads end once their sockets close; what they post last runs in this case, not in the next one's start.
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for up to 10 s while any live thread has a MobiCallXmlSocket frame on
        // its stack. After the limit the teardown goes on regardless.
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().values().stream().anyMatch(stack ->
                Arrays.stream(stack).anyMatch(call -> call.getClassName().equals(MobiCallXmlSocket.class.getName())))) Thread.sleep(20);
        // Runs what those threads posted to the main looper before they ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logsInAndShowsConnected() throws Exception {
        startConnected();
        String login = received("JobID=\"Connect\"");
        // The login job must carry protocol version 3.10.
        assertTrue(login, login.contains("ProtocolVer=\"3.10\""));
        waitFor("the second link", () -> MobiService.MASTER_SERVER_SETTINGS.isSecondaryConnected());
        waitFor("presence and ringtone requests", () -> received("GetRingtonesList") != null);
        // startsWith, because the connected text may be followed by more detail.
        assertTrue(notificationText(), notificationText().startsWith(service.getString(R.string.service_not_wakelok_connected)));
        // The name reported by the server is stored in the static master settings.
        assertEquals("Standin", MobiService.MASTER_SERVER_SETTINGS.getServerName());
    }

    @Test
    public void webCredentialsReachTheServerAsTyped() throws Exception { // login with the web user
        NApplication.getApplicationSharedPreferences().edit().putString("webUsername", "R&D")
                .putString("webPassword", "pa<ss&word").commit();
        startConnected();
        // The login is parsed as XML, so the values are compared after unescaping. The & and < in
        // the credentials must be escaped on the wire and read back exactly as typed.
        Element data = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(received("JobID=\"Connect\"")))).getElementsByTagName("Data").item(0);
        assertEquals("R&D", data.getAttribute("username"));
        assertEquals("pa<ss&word", data.getAttribute("password"));
    }

    @Test
    public void idleLinkSendsKeepAlive() throws Exception { // keep-alive; the supervisor on the same server keeps reconnects off
        // Built here rather than through start, so its port can also be stored as the supervisor
        // address before the service starts.
        server = new StandInServer();
        NApplication.getApplicationSharedPreferences().edit().putString("ebServerSlaveIP", "127.0.0.1")
                .putString("ebServerSlavePort", String.valueOf(server.port)).commit();
        startService(server.port);
        waitFor("both links", () -> service.getConnectionManager().isMasterConnected() && service.getConnectionManager().isSupervisorConnected()
                && received("GetRingtonesList") != null);
        // No keep-alive may exist before the clock moves, so the one checked later is caused by
        // the 31 s idle.
        assertNull(received("<keepalive/>"));
        // The token job is removed first, because moving the clock would run it.
        withoutFcmTokenJob();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitFor("the keep-alive", () -> received("<keepalive/>") != null);
        assertTrue(service.isConnectedToAnyServer());
    }

    @Test
    public void lostLinkShowsDisconnectedAndReconnects() throws Exception { // reconnect
        startConnected();
        server.stop();
        String disconnected = service.getString(R.string.service_not_wakelok_disconnected);
        waitFor("the lost link", () -> !service.isConnectedToAnyServer() && disconnected.equals(notificationText()));
        synchronized (service) { } // setDisconnected runs on the link's thread and posts the reconnect after the text: let it end
        // A new server on the old port, so the address the service stored still reaches a server.
        server = new StandInServer(server.port);
        withoutFcmTokenJob();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000)); // the reconnect is due 5 s later
        withoutFcmTokenJob();
        waitFor("the new login", () -> service.isConnectedToAnyServer() && received("getAlarmList") != null);
    }

    @Test
    public void wrongPortShowsDisconnected() throws Exception { // error path
        // A port with no server listening, so the connection attempt fails.
        startService(StandInServer.freePortPair());
        String disconnected = service.getString(R.string.service_not_wakelok_disconnected);
        waitFor("the connection error", () -> broadcasts.contains("NV_CONNECTION_ERROR") && disconnected.equals(notificationText()));
        assertFalse(service.isConnectedToAnyServer());
    }

    @Test
    public void refusedLoginLeavesTheLinkUnused() throws Exception { // bad login answer
        // The server answers the login with USER_OR_PASSWORD_NOT_VALID. The service must drop the
        // link and never request the alarm list.
        start("--refuse", "USER_OR_PASSWORD_NOT_VALID");
        waitFor("the login", () -> received("JobID=\"Connect\"") != null);
        waitFor("the link to drop", () -> !service.isConnectedToAnyServer());
        assertNull(received("getAlarmList"));
    }

    @Test
    public void cipherLinkLogsIn() throws Exception { // wire cipher, both directions
        startConnected("--cipher");
        // The three presence types come in the server's answer. Receiving them shows the service
        // decrypted incoming data, not only that it sent encrypted data.
        waitFor("the presence answer", () -> NApplication.CONTEXT.getPresenceOwner().getPresenceStatusTypes().size() == 3);
    }

    @Test
    public void cipherStreamsRoundTrip() throws Exception {
        // A 16-byte key; ISO_8859_1 maps each char to one byte.
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        EncryptedOutputStream out = new EncryptedOutputStream(wire);
        out.setEncryption(true, key);
        out.write("<keepalive/>\n".getBytes(StandardCharsets.UTF_8));
        out.write("<x a=\"ä\"/>".getBytes(StandardCharsets.UTF_8));
        // The plain word must not appear on the wire, so the stream does not pass bytes through
        // unchanged.
        assertFalse(new String(wire.toByteArray(), StandardCharsets.ISO_8859_1).contains("keepalive"));
        EncryptedInputStream in = new EncryptedInputStream(new ByteArrayInputStream(wire.toByteArray()));
        in.setEncryption(true, key);
        // The buffer is sized to the ciphertext, and one read must fill it. The plaintext of 13 +
        // 11 = 24 bytes (ä takes two in UTF-8) therefore comes back as 24 bytes, with both writes
        // joined in order.
        byte[] back = new byte[wire.size()];
        assertEquals(back.length, in.read(back, 0, back.length));
        assertEquals("<keepalive/>\n<x a=\"ä\"/>", new String(back, StandardCharsets.UTF_8));
    }

    @Test
    public void pushedAlarmPopsUpAndAcceptanceIsConfirmed() throws Exception {
        startConnected();
        // The text before | becomes the record's title and the text after it the message, as the
        // asserts below check.
        server.command("alarm Fire | Floor 2");
        waitFor("the alarm record", () -> record("Fire") != null);
        MSGRecord alarm = record("Fire");
        assertEquals("Floor 2", alarm.getMessage());
        assertNotNull(started("at.newvoice.mobicall.ui.PopUpActivity"));

        // The acceptance goes out as a StatusUpdate whose ref is the record's job id. The server's
        // reply then sets the status type to O.
        NApplication.CONTEXT.getRecordsOwner().respondWithAcceptance(alarm);
        waitFor("the status update", () -> received("status=\"confirmed\"") != null);
        assertTrue(received("command=\"StatusUpdate\"").contains("ref=\"" + alarm.getJobId() + "\""));
        waitFor("the server's update", () -> "O".equals(record("Fire").getStatusType()));
    }

    @Test
    public void ringtoneArrivingAfterItsAlarmIsPlayed() throws Exception { // the ringtone an alarm names comes later
        startConnected();
        listen("at.newvoice.mobicall.NV_RINGTONE_RECEIVED"); // after the app's receiver, so it hears it last
        server.command("alarm Smoke | Floor 1"); // priority 1, no ringtone of its own
        waitFor("the first alarm", () -> record("Smoke") != null);
        // The raw alarm's timestamps are seconds written in hex; for example, 1700000000 s becomes
        // 6553f100.
        String now = Long.toHexString(System.currentTimeMillis() / 1000);
        server.command("raw <alarm ref=\"G2\" alarmkey=\"2\" alarmTimeStamp=\"" + now + "\" vp=\"300\" prio=\"2\" escalationCounter=\"0\">"
                + "<mobicall servername=\"Standin\" dbentry=\"G2\" postedTimestamp=\"" + now + "\"/><ring type=\"1\" ringtone=\"gong.mp3\"/><message><subject>Door</subject></message></alarm>");
        waitFor("the second alarm", () -> record("Door") != null);
        withoutFcmTokenJob();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // ringing starts 5 s after an alarm, waiting for the ringtone
        // The four bytes encode to the 8-character text AQIDBA==, and size is that text's length,
        // 8.
        String tone = Base64.getMimeEncoder().encodeToString(new byte[]{1, 2, 3, 4});
        server.command("raw <filedata id=\"gong.mp3\" size=\"" + tone.length() + "\" mimetype=\"nvapplication/ringtone\" status=\"OK\" time_modified=\"0\"/>\n" + tone);
        waitFor("the ringtone", () -> broadcasts.contains("at.newvoice.mobicall.NV_RINGTONE_RECEIVED"));
        // The filedata id becomes the file's name under STORAGE_PATH.
        assertTrue(new File(ConnectionManager.STORAGE_PATH + "gong.mp3").exists());
    }

    @Test
    public void presenceEntriesWithoutTheirKeysAreDropped() throws Exception { // missing fields
        startConnected();
        waitFor("the presence types", () -> NApplication.CONTEXT.getPresenceOwner().getPresenceStatusTypes().size() == 3);
        // Only the third entry has both number and identifier. The other two each lack one and
        // must be dropped, leaving a single type.
        server.command("raw <presencestatustypes><presencestatustype number=\"4\"/><presencestatustype identifier=\"Off\"/>"
                + "<presencestatustype number=\"5\" identifier=\"Lunch\"/></presencestatustypes>");
        // Waits for any change from 3 rather than for 1, so a wrong count fails the assertion
        // below instead of timing out.
        waitFor("the new types", () -> NApplication.CONTEXT.getPresenceOwner().getPresenceStatusTypes().size() != 3);
        assertEquals(1, NApplication.CONTEXT.getPresenceOwner().getPresenceStatusTypes().size());
        assertEquals("Lunch", NApplication.CONTEXT.getPresenceOwner().getPresenceStatusTypes().get(0).getIdentifier());
    }

    @Test
    public void launchReachesServerAndAnswerComesBack() throws Exception { // XML path
        startConnected();
        service.requestAlarms();
        // requestAlarms fills the launchables asynchronously. The launchable at index 0 is sent
        // with alarmKey 1.
        waitFor("the launch list", () -> NApplication.CONTEXT.getLaunchablesOwner().getAlarmAtIndex(0) != null);
        service.launchAlarmDirect(0);
        waitFor("the launch", () -> received("<launch") != null);
        assertTrue(received("<launch").contains("alarmKey=\"1\""));
        waitFor("the launch answer", () -> broadcasts.contains("at.newvoice.mobicall.INTENT_ACTION_LAUNCHMESSAGE_CONFIRMED"));
    }

    @Test
    public void launchedAlarmCarriesTheDevicesPosition() throws Exception { // the fused client answers from the GPS fix
        startConnected();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.05);
        fix.setLongitude(8.31);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Robolectric's location manager reports this position. The launch must carry the same
        // latitude and longitude.
        shadowOf((LocationManager) NApplication.CONTEXT.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(NApplication.CONTEXT).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NApplication.getApplicationSharedPreferences().edit().putBoolean("cbSendPosition", true).commit();
        // LocationService starts only after the permission and the send-position preference are in
        // place, so it begins with both.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        service.requestAlarms();
        waitFor("the launch list", () -> NApplication.CONTEXT.getLaunchablesOwner().getAlarmAtIndex(0) != null);
        service.launchAlarmDirect(0);
        waitFor("the launch", () -> received("<launch") != null);
        assertTrue(received("<launch"), received("<launch").contains("<gps lat=\"47.05\" lon=\"8.31\""));
    }

    @Test
    public void legacyServerLaunchesOverHttp() throws Exception { // HTTP path: both servers without a protocol version
        int http = StandInServer.freePortPair();
        // An empty protocol option makes both logins end with protocol version 2.0, as the wait
        // below requires. Launches must then go to the HTTP port.
        server = new StandInServer("--protocol", "", "--http", String.valueOf(http));
        NApplication.getApplicationSharedPreferences().edit().putString("ebAlertServerHost", "127.0.0.1")
                .putString("ebAlertServerPort", String.valueOf(http)).putString("ebServerSlaveIP", "127.0.0.1")
                .putString("ebServerSlavePort", String.valueOf(server.port)).commit();
        startService(server.port);
        waitFor("both logins", () -> MobiService.MASTER_SERVER_SETTINGS.getProtocolVersion() == 2.0
                && MobiService.SUPERVISOR_SERVER_SETTINGS.getProtocolVersion() == 2.0);
        service.requestAlarms();
        waitFor("the launch list", () -> NApplication.CONTEXT.getLaunchablesOwner().getAlarmAtIndex(0) != null);
        service.launchAlarmDirect(0);
        waitFor("the HTTP launch", () -> received("/alarm/launch") != null);
        assertTrue(received("/alarm/launch").contains("AlarmKey=1"));
        // No XML launch may be sent in this mode.
        assertNull(received("<launch"));
    }

    @Test
    public void automaticAlarmIsLaunched() throws Exception {
        startConnected();
        TaeAlarmBroadcast.send(TaeAlarmBroadcast.LAUNCH_EMERGENCY_BUTTON, NApplication.CONTEXT);
        // Up to 100 rounds of 50 ms looper time (about 5 s) plus 20 ms of real time each, until a
        // launch of type tae arrives.
        for (int step = 0; step < 100 && received("type=\"tae\"") == null; step++) {
            withoutFcmTokenJob(); // the job's first steps are posted 100 ms ahead on the main looper
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(received("type=\"tae\"").contains("alarmKey=\"1100\"")); // the pre-alarm
        // The launcher must still report the alarm as running after the pre-alarm was sent.
        assertTrue(NApplication.CONTEXT.getAlarmsLauncher().hasRunningAlarm());
    }

    @Test
    public void presenceIsSetThroughTheServer() throws Exception {
        startConnected();
        waitFor("the presence types", () -> NApplication.CONTEXT.getPresenceOwner().getPresenceStatusTypes().size() == 3);
        service.sendMyStatus(2);
        // Waits for the app's own status to become 2, then checks that the request carried status
        // 2.
        waitFor("the new own status", () -> NApplication.CONTEXT.getPresenceOwner().getCurrentStatus() == 2);
        assertNotNull(received("<setpresencestatus status=\"2\""));
    }

    @Test
    public void openTasksArePolled() throws Exception {
        startConnected("--tasks");
        server.command("task Clean | Room 12");
        waitFor("the task", () -> record("Clean") != null);
        service.startPollingOpenTasks();
        withoutFcmTokenJob();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the first poll is 15 ms ahead
        waitFor("the poll", () -> received("<getopentasklist") != null);
    }

    @Test
    public void changedConfigChecksumFetchesTheConfig() throws Exception {
        startConnected();
        waitFor("the config request", () -> received("command=\"GetConfig\"") != null);
        // The checksum stored by the app must equal the one the server announced, standin-1.
        waitFor("the stored checksum", () -> "standin-1".equals(ch.newvoice.mobicall.util.Utils.getRemoteConfigChecksum()));
    }

    @Test
    public void serverClockOffShowsTheTimeWarning() throws Exception {
        startConnected("--time-offset", "600");
        // startConnected has already waited past login, so the popup's intent is already queued
        // when checked.
        assertNotNull(started("at.newvoice.mobicall.ui.TimeDifferencePopUp"));
    }

    @Test
    public void cameraFrameIsFetchedFromTheServer() throws Exception { // camera frames: getdata answered by a picture
        startConnected();
        server.command("raw <alarm ref=\"C4\" prio=\"1\" escalationCounter=\"0\" vp=\"300\"><mobicall servername=\"Standin\" dbentry=\"C4\"/>"
                + "<message><subject>Door</subject></message><attachements><nvr fileId=\"cam1\" useNVR=\"false\">cam</nvr></attachements></alarm>");
        waitFor("the alarm", () -> record("Door") != null);
        // Requests attachment cam1; the answer must fill localFileData with a file path.
        NApplication.CONTEXT.getAttachmentsOwner().request("cam1", false);
        waitFor("the frame", () -> record("Door").getAttachments().get(0).localFileData != null);
        assertNotNull(received("<getdata id=\"cam1\""));
        byte[] jpeg = java.nio.file.Files.readAllBytes(new java.io.File(record("Door").getAttachments().get(0).localFileData).toPath());
        // The file must start with 0xFF 0xD8, the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void cameraChosenInTheDrawerShowsTheServersPictures() throws Exception { // the launch's record is the camera message
        // Also gives the server an HTTP port, from which the picture is fetched at /nvr/cam1.
        startConnected("--http", String.valueOf(StandInServer.freePortPair()));
        service.requestAlarms();
        waitFor("the lists", () -> NApplication.CONTEXT.getLaunchablesOwner().getLaunchables() != null);
        StartApp.installProviders();
        // Binding to MobiService from the screen returns this case's running service binder, so
        // the screen talks to the same service.
        shadowOf(NApplication.CONTEXT).setComponentNameAndServiceForBindService(new ComponentName(NApplication.CONTEXT, MobiService.class), service.onBind(new Intent()));
        RecordsActivity screen = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        ListView menu = screen.findViewById(R.id.sliding_menu_list);
        int cameras = 0;
        while (!screen.getString(at.newvoice.mobilib.R.string.records_menu_camera).equals(menu.getAdapter().getItem(cameras))) cameras++;
        menu.performItemClick(null, cameras, 0);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_listview)).performItemClick(null, 0, 0);
        waitFor("the camera view", () -> ShadowDialog.getLatestDialog() instanceof CameraViewDialog);
        ImageView picture = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_camera_viewer_picture);
        waitFor("a picture", () -> picture.getDrawable() != null);
        assertNotNull(received("/nvr/cam1"));
        // PlayingCamera is set while the viewer shows, and pressing OK clears it.
        assertTrue(NApplication.PlayingCamera);
        // Showing the camera must not leave a record titled Entrance.
        assertNull(record("Entrance"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        assertFalse(NApplication.PlayingCamera);
    }

    @Test
    public void siteSurveyRequestIsHandedOn() throws Exception { // site survey
        startConnected();
        server.command("survey 42");
        // The survey command must reach the app as the NV_SITE_SURVEY_RECEIVED broadcast.
        waitFor("the survey broadcast", () -> broadcasts.contains("NV_SITE_SURVEY_RECEIVED"));
    }
}
