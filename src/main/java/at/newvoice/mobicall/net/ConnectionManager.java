/*
 * Keeps up to two server connections, master and supervisor, each with a primary link and a second
 * link, and routes outgoing XML and incoming records between them and the service. connect()
 * reloads settings and starts, per valid server, a primary thread that opens the socket, sends a
 * registration message, arms a 10-second login timeout and loops on receive, and a second-link
 * thread that waits for the primary and a connection ID before looping on its own link. Connection
 * flags, socket fields and thread fields are shared by these threads, the constructing thread's
 * handler and a "Sending" HandlerThread that runs most queued sends one at a time. Sends check
 * canItSendDataOn* first and mostly prefer master with supervisor as fallback, though some go to
 * both servers.
 */
package at.newvoice.mobicall.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.CellInfo;
import android.widget.Toast;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.beacon.Beacon;
import at.newvoice.mobicall.data.presence.LegacyPresenceStatus;
import at.newvoice.mobicall.dialogs.CameraViewDialog;
import at.newvoice.mobicall.location.LocationService;
import at.newvoice.mobicall.model.LocationData;
import at.newvoice.mobicall.records.MSGConfig;
import at.newvoice.mobicall.records.MSGLaunchables;
import at.newvoice.mobicall.records.MSGLoginResponse;
import at.newvoice.mobicall.records.MSGPositionUpdate;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.records.MSGSendAlarm;
import at.newvoice.mobicall.records.RecordUpdate;
import at.newvoice.mobicall.xml.MobiCallXmlSocket;
import at.newvoice.mobicall.xml.XmlUtil;
import at.newvoice.mobicall.xml.outgoing.BeaconScanHistoryMessageXml;
import at.newvoice.mobicall.xml.outgoing.PositionMessageXml;
import at.newvoice.mobicall.xml.outgoing.RegisterClientXml;
import at.newvoice.mobicall.xml.outgoing.StatusMessageXml;
import at.newvoice.mobicall.xml.outgoing.XmlSimpleMessages;

import ch.newvoice.mobicall.beacon.BeaconMeasureHistoryModel;
import ch.newvoice.mobicall.beacon.brinovo.FvdLocHistories;
import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.StringUtils;
import ch.newvoice.mobicall.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ConnectionManager {

    /**
     * Set by every constructor call to the service's files directory plus a trailing slash, so the
     * newest instance's value wins.
     */
    public static String STORAGE_PATH;
    /**
     * Bound to the looper of the thread that builds this object; incoming alarms, position and
     * record updates and both login timeout jobs run through it.
     */
    private final Handler mMainThreadHandler;
    /**
     * Backed by the "Sending" HandlerThread, so runnables posted here run one after another in
     * posting order and never overlap each other.
     */
    public final Handler mSendingThreadHandler;
    private final MobiService mMobiService;
    /**
     * Connected and connecting flags are written by the connection threads and read by the send
     * checks; canItSendDataOnMaster needs connected true and connecting false at the same time.
     */
    private boolean mIsMasterConnected;
    private boolean mIsSupervisorConnected;
    private boolean mIsMasterConnecting = false;
    private boolean mIsSupervisorConnecting = false;
    /**
     * Told of each change through setConnected(isMaster, state), from both connectionAccepted and
     * disconnect.
     */
    private final ConnectionMonitor mConnectionMonitor = new ConnectionMonitor(this);
    /**
     * Null until the master thread creates it, and null again after disconnect or a failed
     * connection thread; every reader checks it or a canItSend method first.
     */
    private MobiCallXmlSocket mMasterXmlSocket = null;
    private MobiCallXmlSocket mSupervisorXmlSocket = null;
    private String mClientID;
    private boolean mUseTls;
    private String mMasterServerAddress;
    private String mMasterServerPort;
    private String mSupervisorServerAddress;
    private String mSupervisorServerPort;
    /**
     * Kept so requestLaunch can tell whether a request is still running and start at most one at a
     * time.
     */
    private RequestLaunchablesFromServerThread m_requestAlarmDefinitionsFromServerThread = null;
    private ResponseThread m_outgoingThread;
    private ConnectivityManager m_platformConnectivityManager;
    private SharedPreferences m_sharedPreferences;
    /**
     * Handler and type of the newest launchables request, written by the request thread's
     * constructor and read later by incomingRequestedLaunchables to route the server's reply.
     */
    private Handler m_latestGetLaunchHandler;
    private int m_latestGetLaunchType;
    private final NApplication mApplication;
    /**
     * The constructor fills these with unstarted threads, so isAlive() is false and
     * establishConnections replaces them; a Thread can be started only once, which is why a new
     * object is built for every start.
     */
    private EstablishMasterConnection mEstablishMasterThread;
    private EstablishMasterSecondLinkConnection mMasterSecondLinkThread;
    private EstablishSupervisorConnection mEstablishSupervisorThread;
    private EstablishSupervisorSecondLinkConnection mSupervisorSecondLinkThread;
    /**
     * Second constructor argument selects the server: true for master, false for supervisor.
     */
    private final ConnectionKeepAliveSender mMasterConnectionKeepAliveSender;
    private final ConnectionKeepAliveSender mSupervisorConnectionKeepAliveSender;

    /**
     * Builds unstarted connection threads and the sending thread only; settings are not read until
     * connect() calls reloadSettings.
     */
    public ConnectionManager(MobiService service) {
        mMainThreadHandler = new Handler();
        STORAGE_PATH = service.getFilesDir().getPath() + "/";
        mMobiService = service;
        mApplication = (NApplication) mMobiService.getApplication();
        m_platformConnectivityManager = (ConnectivityManager) mMobiService.getSystemService(Context.CONNECTIVITY_SERVICE);

        mEstablishMasterThread = new EstablishMasterConnection();
        mMasterSecondLinkThread = new EstablishMasterSecondLinkConnection();
        mEstablishSupervisorThread = new EstablishSupervisorConnection();
        mSupervisorSecondLinkThread = new EstablishSupervisorSecondLinkConnection();
        mMasterConnectionKeepAliveSender = new ConnectionKeepAliveSender(this, true);
        mSupervisorConnectionKeepAliveSender = new ConnectionKeepAliveSender(this, false);

        //
        // Thread for outgoing messages
        //
        final HandlerThread sendingThread = new HandlerThread("Sending");
        // The HandlerThread must be started before getLooper(), which returns null for a thread
        // that is not alive.
        sendingThread.start();
        mSendingThreadHandler = new Handler(sendingThread.getLooper());
    }

    /**
     * Missing preference keys default to the empty string, which the validity checks treat as not
     * configured; the port stays a string and is parsed only inside the connection threads.
     */
    private void reloadSettings() {
        m_sharedPreferences = NApplication.getApplicationSharedPreferences();

        mClientID = m_sharedPreferences.getString("ebClientID", "");
        mUseTls = m_sharedPreferences.getBoolean("cbSocketTLS", false);
        mMasterServerAddress = m_sharedPreferences.getString("ebServerIP", "");
        mMasterServerPort = m_sharedPreferences.getString("ebServerPort", "");
        mSupervisorServerAddress = m_sharedPreferences.getString("ebServerSlaveIP", "");
        mSupervisorServerPort = m_sharedPreferences.getString("ebServerSlavePort", "");

        L.d("MCALL",
            "Reload settings for ClientID: " + mClientID +
                "\n MasterAddress: " + mMasterServerAddress + " | MasterPort: " + mMasterServerPort +
                "\n SupervisorAddress: " + mSupervisorServerAddress + " | SupervisorPort: " + mSupervisorServerPort);
    }

    /**
     * Connects when at least one server is fully configured; for example, a master address with an
     * empty port plus a complete supervisor entry starts only the supervisor threads.
     */
    public void connect() {
        reloadSettings();

        if (areMasterSettingsValid() || areSupervisorSettingsValid()) {
            establishConnections();
        } else {
            L.e("MCALL", "NO proper settings found, not connecting!");
            showToast(mMobiService.getString(R.string.service_toast_wrongSettings));
        }
    }

    /**
     * Starts both threads of a server together; the second-link thread then polls until its
     * primary thread marks the server connected, and any thread still alive is left running rather
     * than duplicated.
     */
    private void establishConnections() {
        if (areMasterSettingsValid() && !isMasterConnected()) {
            if (!mEstablishMasterThread.isAlive()) {
                mEstablishMasterThread = new EstablishMasterConnection();
                mEstablishMasterThread.start();
            }
            if (!mMasterSecondLinkThread.isAlive()) {
                mMasterSecondLinkThread = new EstablishMasterSecondLinkConnection();
                mMasterSecondLinkThread.start();
            }
        }
        if (areSupervisorSettingsValid() && !isSupervisorConnected()) {
            if (!mEstablishSupervisorThread.isAlive()) {
                mEstablishSupervisorThread = new EstablishSupervisorConnection();
                mEstablishSupervisorThread.start();
            }
            if (!mSupervisorSecondLinkThread.isAlive()) {
                mSupervisorSecondLinkThread = new EstablishSupervisorSecondLinkConnection();
                mSupervisorSecondLinkThread.start();
            }
        }
    }

    /**
     * False when the platform service is missing, there is no active network, or the active
     * network is not connected.
     */
    private boolean isNetworkConnected() {
        return m_platformConnectivityManager != null &&
            m_platformConnectivityManager.getActiveNetworkInfo() != null &&
            m_platformConnectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Restarts only second-link threads that are still alive: the stop flag and abort handle the
     * old thread, the secondary socket link is closed, and a fresh thread is started. A null
     * socket makes the call throw, which the catch logs, skipping any later step.
     */
    public void forceReconnectSecondaryConnections() {
        L.h("MCALL", "Forcing secondary re-connect!");
        try {
            if (mMasterSecondLinkThread.isAlive()) {
                mMasterSecondLinkThread.STOP_MASTER_CONNECTION_THREAD = true;
                mMasterSecondLinkThread.abortMasterSecondLink();
                mMasterXmlSocket.disconnectSecondary();
                mMasterSecondLinkThread = new EstablishMasterSecondLinkConnection();
                mMasterSecondLinkThread.start();
                L.h("MCALL", "Master secondary force-connected!");
            }
            if (mSupervisorSecondLinkThread.isAlive()) {
                mSupervisorSecondLinkThread.STOP_SUPERVISOR_CONNECTION_THREAD = true;
                mSupervisorSecondLinkThread.abortSupervisorSecondLink();
                mSupervisorXmlSocket.disconnectSecondary();
                mSupervisorSecondLinkThread = new EstablishSupervisorSecondLinkConnection();
                mSupervisorSecondLinkThread.start();
                L.h("MCALL", "Supervisor secondary force-connected!");
            }
        } catch (Throwable t) {
            L.e("MCALL", "Error when trying to force re-connection", t);
        }
    }

    /**
     * A call from the main looper is re-posted to the sending thread, so the socket shutdown runs
     * there, after any sends already queued.
     */
    public void disconnect(boolean master, boolean supervisor) {
        //
        // When called on the main thread, hand the work over to the sending thread
        //
        if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
            mSendingThreadHandler.post(() -> disconnect(master, supervisor));
            return;
        }

        L.h("MCALL", "Disconnect called for 'master': " + master + "  'supervisor': " + supervisor);
        // Logs the caller's stack so it is visible which path asked for the disconnect.
        L.stackTraceH("MCALL");

        // Master part: raises both stop flags, interrupts the primary thread's sleeps, informs
        // keep-alive and monitor, then closes the socket, clears the connected state and resets
        // the connection ID so a later second link waits for a fresh one. Nulling the field ends
        // the primary receive loop.
        if (master) {
            mEstablishMasterThread.STOP_MASTER_CONNECTION_THREAD = true;
            mEstablishMasterThread.interrupt();
            mMasterSecondLinkThread.STOP_MASTER_CONNECTION_THREAD = true;
            mMasterConnectionKeepAliveSender.onDisconnected();
            mConnectionMonitor.setConnected(true, false);

            if (mMasterXmlSocket != null) {
                mMasterXmlSocket.disconnect();
                L.h("MCALL", "Master disconnected, socket closed.");
                setMasterConnected(false);
                MobiService.MASTER_SERVER_SETTINGS.resetConnectionID();
                mMasterXmlSocket = null;
            }
        }
        // Supervisor part, the same steps as master against the supervisor fields and settings.
        if (supervisor) {
            mEstablishSupervisorThread.STOP_SUPERVISOR_CONNECTION_THREAD = true;
            mEstablishSupervisorThread.interrupt();
            mSupervisorSecondLinkThread.STOP_SUPERVISOR_CONNECTION_THREAD = true;
            mSupervisorConnectionKeepAliveSender.onDisconnected();
            mConnectionMonitor.setConnected(false, false);

            if (mSupervisorXmlSocket != null) {
                mSupervisorXmlSocket.disconnect();
                L.h("MCALL", "Supervisor disconnected, socket closed.");
                setSupervisorConnected(false);
                MobiService.SUPERVISOR_SERVER_SETTINGS.resetConnectionID();
                mSupervisorXmlSocket = null;
            }
        }

        // report whether any server connection is still open
        mMobiService.connectionIsOpen(mMobiService.isConnectedToAnyServer());
    }

    /**
     * Package-private hook that forwards a sent message to the keep-alive sender of the matching
     * server.
     */
    void onMessageSent(boolean master) {
        if (master) {
            mMasterConnectionKeepAliveSender.onMessageSent();
        } else {
            mSupervisorConnectionKeepAliveSender.onMessageSent();
        }
    }

    public boolean isMasterConnected() {
        return mIsMasterConnected;
    }

    /**
     * True from setConnectingToMaster until setMasterConnected runs, and while connected.
     */
    public boolean isMasterConnectingOrConnected() {
        return mIsMasterConnected || mIsMasterConnecting;
    }

    public boolean isSupervisorConnectingOrConnected() {
        return mIsSupervisorConnecting || mIsSupervisorConnected;
    }

    public boolean isSupervisorConnected() {
        return mIsSupervisorConnected;
    }

    /**
     * Always clears the connecting flag, so both a successful connect (true) and a failure (false)
     * end the connecting phase before the notification is refreshed.
     */
    private void setMasterConnected(boolean connected) {
        L.d("Set Master to connected: " + connected);
        MobiService.MASTER_SERVER_SETTINGS.setConnected(connected);
        mIsMasterConnecting = false;
        mIsMasterConnected = connected;
        updateNotificationForConnection();
    }

    private void setSupervisorConnected(boolean connected) {
        L.d("Set Supervisor to connected: " + connected);
        MobiService.SUPERVISOR_SERVER_SETTINGS.setConnected(connected);
        mIsSupervisorConnecting = false;
        mIsSupervisorConnected = connected;
        updateNotificationForConnection();
    }

    /**
     * Shows connected while either server is connected, and disconnected only when both are down.
     */
    private void updateNotificationForConnection() {
        if (isMasterConnected() || isSupervisorConnected()) {
            mMobiService.setConnected();
        } else {
            mMobiService.setDisconnected();
        }
    }

    /**
     * Called twice per connect attempt, before the socket is created and again after encryption is
     * set up; the flag stays set until setMasterConnected runs.
     */
    private void setConnectingToMaster() {
        mIsMasterConnecting = true;
        updateConnectingUi();
    }

    private void setConnectingToSupervisor() {
        mIsSupervisorConnecting = true;
        updateConnectingUi();
    }

    /**
     * Connected wins over connecting; when neither flag is set the notification is left unchanged.
     */
    private void updateConnectingUi() {
        if (isMasterConnected() || isSupervisorConnected()) {
            mMobiService.setConnected();
        } else if (mIsMasterConnecting || mIsSupervisorConnecting) {
            mMobiService.setTryToConnect();
        }
    }

    /**
     * All three values must be non-null and non-empty; the client ID is shared with the supervisor
     * check, so an empty client ID disables both servers.
     */
    private boolean areMasterSettingsValid() {
        if (mMasterServerAddress == null || mMasterServerAddress.equalsIgnoreCase("") ||
            mMasterServerPort == null || mMasterServerPort.equalsIgnoreCase("") ||
            mClientID == null || mClientID.equalsIgnoreCase("")) {
            L.v("Please check your MASTER settings! Address: " + mMasterServerAddress + "  Port: " + mMasterServerPort + "  ClientID: " + mClientID);
            return false;
        }
        return true;
    }

    private boolean areSupervisorSettingsValid() {
        if (mSupervisorServerAddress == null || mSupervisorServerAddress.equalsIgnoreCase("") ||
            mSupervisorServerPort == null || mSupervisorServerPort.equalsIgnoreCase("") ||
            mClientID == null || mClientID.equalsIgnoreCase("")) {
            L.v("Please check your SUPERVISOR settings! Address: " + mSupervisorServerAddress + "  Port: " + mSupervisorServerPort + "  ClientID: " + mClientID);
            return false;
        }
        return true;
    }

    /**
     * Posted so the service handles the record on the handler's thread instead of the socket's
     * receive thread.
     */
    public void incomingAlarmOrTask(MSGRecord msg) {
        mMainThreadHandler.post(() -> mMobiService.handleIncomingAlarm(msg));
    }

    public void incomingPositionUpdate(MSGPositionUpdate posUpdate) {
        mMainThreadHandler.post(() -> mMobiService.handleIncomingPositionUpdate(posUpdate));
    }

    /**
     * Sends an empty message with what 1 to GUI_HANDLER only while the service is not vibrating,
     * then posts the update itself the same way as alarms.
     */
    public void incomingRecordUpdate(RecordUpdate record) {
        if (!mMobiService.m_isVibrating) {
            mMobiService.GUI_HANDLER.sendEmptyMessage(1);
        }

        mMainThreadHandler.post(() -> mMobiService.handleIncomingRecordUpdate(record));
    }

    public void incomingResponse(String res) {
        showToast(res);
    }

    /**
     * Shows the config title; when the config requires it, the service disconnects with all three
     * flags set.
     */
    public void incomingConfig(MSGConfig msgConfig) {
        showToast(msgConfig.getConfig_title());
        if (msgConfig.mustReconnect()) {
            mMobiService.disconnectFromServerNow(true, true, true);
        }
    }

    /**
     * Ignored when no launchables request was ever made. The stored request type picks the reply
     * code: 100 gives what 103, 102 gives 114, 103 gives 117, and any other type gives 111, with
     * the parsed list as obj.
     */
    public void incomingRequestedLaunchables(MSGLaunchables msgAlarms) {
        if (m_latestGetLaunchHandler == null) return;
        Message m = new Message();

        if (m_latestGetLaunchType == 100) {
            m.what = 103;
        } else {
            if (m_latestGetLaunchType == 102) {
                m.what = 114;
            } else if (m_latestGetLaunchType == 103) {
                m.what = 117;
            } else m.what = 111;
        }
        m.obj = msgAlarms;
        m_latestGetLaunchHandler.sendMessage(m);
    }

    /**
     * Looks up the newest stored record for the given ID in the application's records data.
     */
    public MSGRecord getMessageRecords(String mrid) {
        return mApplication.getRecordsData().getLastRecordForId(mrid);
    }

    /**
     * Cancels the pending login timeout job for master; the supervisor variant below does the same
     * for its own job.
     */
    public void logonOnMasterComplete() {
        mMainThreadHandler.removeCallbacks(mMasterConnectTimeoutJob);
    }
    public void logonOnSupervisorComplete() {
        mMainThreadHandler.removeCallbacks(mSupervisorConnectTimeoutJob);
    }

    /**
     * Wrappers like this build XML carrying the client ID and queue it through sendMessage, which
     * uses the primary link of master, else supervisor.
     */
    public void sendVideoRequest(String ID, String ANI) {
        sendMessage(XmlSimpleMessages.getVideoMessage(ID, ANI, mClientID));
    }

    public void rejectVideoRequest(String ID) {
        sendMessage(XmlSimpleMessages.getRejectVideoMessage(ID, mClientID));
    }

    /**
     * Lone-worker start and stop go over the second link through sendMessageSecondary.
     */
    public void startLoneWorker() {
        sendMessageSecondary(XmlSimpleMessages.createStartLoneWorkerMessage(mClientID));
    }

    public void stopLoneWorker() {
        sendMessageSecondary(XmlSimpleMessages.createStopLoneWorkerMessage(mClientID));
    }

    /**
     * Location, beacon histories, ranges and Wi-Fi results are combined into one position message
     * for the second link.
     */
    public void sendLocationUpdate(final Location location, final ArrayList<BeaconMeasureHistoryModel> beaconList, final ArrayList<FvdLocHistories> brinovoRanges, final List<ScanResult> wifiScanList) {
        sendMessageSecondary(PositionMessageXml.createPositionMessage(mClientID, location, beaconList, brinovoRanges, wifiScanList));
    }

    /**
     * Runs on the caller's thread and returns false when neither server can send, so the caller
     * keeps its cached beacons.
     */
    public boolean sendNativeBeaconScanHistoryBlocking(List<Beacon> cachedUnsendableBeacons) {
        return sendMessageSecondaryBlocking(BeaconScanHistoryMessageXml.createBeaconScanHistoryMessage(mClientID, cachedUnsendableBeacons), false);
    }

    public void sendBrinovoDumpXML(String xml) {
        sendMessage(XmlSimpleMessages.getFileMessageFromXML(xml, mClientID));
    }

    public void setMyPresenceStatus(int newStatus) {
        sendMessage(XmlSimpleMessages.createMyPresenceStatusMessage(newStatus, mClientID));
    }


    public void sendPresenceStatusRequest() {
        sendMessage(XmlSimpleMessages.createGetPresenceStatusMessage(mClientID));
    }

    public void requestOpenTaskList(int start, int count) {
        sendMessage(XmlSimpleMessages.createGetOpenTaskList(start, count, mClientID));
    }

    /**
     * Sends directly on the calling thread to every server that can send, not through the sending
     * queue; returns true when at least one server got the token.
     */
    public boolean sendFCMTokenToMobicall(String generateCurrentFCMToken) {
        String message = XmlSimpleMessages.createFcmTokenMessage(generateCurrentFCMToken, mClientID);
        boolean result = false;
        if (mMasterXmlSocket != null && canItSendDataOnMaster()) {
            mMasterXmlSocket.sendMessage(message);
            result = true;
        }
        if (canItSendDataOnSupervisor()) {
            mSupervisorXmlSocket.sendMessage(message);
            result = true;
        }
        return result;
    }

    /**
     * Forwards the technology string to both servers when both can send.
     */
    public void sendNFCTagInformation(final String technology) {

        if (canItSendDataOnMaster()) {
            mMasterXmlSocket.sendNFCTagInformation(technology, mClientID);
        }
        if (canItSendDataOnSupervisor()) {
            mSupervisorXmlSocket.sendNFCTagInformation(technology, mClientID);
        }
    }

    /**
     * Uses the latest known location and sends to master, or to supervisor only when master cannot
     * send; nothing happens when neither can.
     */
    public void sendSiteSurvey(ArrayList<BeaconMeasureHistoryModel> beaconList, ArrayList<FvdLocHistories> brinovoList, List<ScanResult> wifiList, String siteSurveyXml, List<CellInfo> cellInfoArrayList) {
        Location location = LocationService.getLatestLocation();
        if (canItSendDataOnMaster()) {
            mMasterXmlSocket.sendSiteSurvey(beaconList, location, brinovoList, wifiList, mClientID, siteSurveyXml, cellInfoArrayList);
        } else if (canItSendDataOnSupervisor()) {
            mSupervisorXmlSocket.sendSiteSurvey(beaconList, location, brinovoList, wifiList, mClientID, siteSurveyXml, cellInfoArrayList);
        }
    }

    /**
     * At most one response thread runs; the thread clears the field itself when it ends, which
     * lets a later call start a new one.
     */
    public void startOutgoingThread() {
        if (m_outgoingThread == null) {
            m_outgoingThread = new ResponseThread();
            m_outgoingThread.start();
        } else {
            L.e("MCALL", "Outgoing thread already running...");
        }
    }

    /**
     * Drains the application's outgoing queue of local responses and sends each as confirm or
     * remark XML to every server that can send.
     */
    private class ResponseThread extends Thread {
        public ResponseThread() {
            setName("ResponseThread");
            setPriority(Thread.MAX_PRIORITY);
        }

        public void run() {
            // Gives up at once when no server can send, clearing the field so startOutgoingThread
            // can try again later.
            if (!canItSendDataOnAnyServer()) {
                m_outgoingThread = null;
                L.i("Aborted, not connected.");
                return;
            }

            L.i("MCALL", "OutgoingThread starts to send...");
            MSGRecord r = null;

            // Loops until the queue is empty or one record fails to send.
            while ((r = NApplication.OUTGOING_Q.poll()) != null) {
                boolean sent = false;
                String msg = "";
                // The type picks the XML: "UNKNOWN" (any case) maps status 1 to answered and 2 to
                // rejected without text; the others are case-sensitive, so "c" gives closedneg and
                // "C" gives closedpos, while "O" gives confirmed with the response text. An
                // unmatched type leaves msg empty.
                String type = r.getLastLocalResponse().RESPONSE_STATUS_TYPE;

                if (type.equalsIgnoreCase("UNKNOWN")) {
                    if (r.getLastLocalResponse().RESPONSE_STATUS == 1) {
                        msg = XmlSimpleMessages.createConfirmMessage(mClientID, r.getJobId(), "StatusUpdate", "answered", r.getServerName(), String.valueOf(r.getPersonID()), "", r.getDbEntry(), r.getTaskID());
                    } else if (r.getLastLocalResponse().RESPONSE_STATUS == 2) {
                        msg = XmlSimpleMessages.createConfirmMessage(mClientID, r.getJobId(), "StatusUpdate", "rejected", r.getServerName(), String.valueOf(r.getPersonID()), "", r.getDbEntry(), r.getTaskID());
                    }
                } else if (type.equals("c")) {
                    msg = XmlSimpleMessages.createConfirmMessage(mClientID, r.getJobId(), "c", "closedneg", r.getServerName(), String.valueOf(r.getPersonID()), r.getLastLocalResponse().RESPONSE_MSG, r.getDbEntry(), r.getTaskID());
                } else if (type.equals("C")) {
                    msg = XmlSimpleMessages.createConfirmMessage(mClientID, r.getJobId(), "C", "closedpos", r.getServerName(), String.valueOf(r.getPersonID()), r.getLastLocalResponse().RESPONSE_MSG, r.getDbEntry(), r.getTaskID());
                } else if (type.equals("M")) {
                    msg = XmlSimpleMessages.createRemarkMessage(mClientID, r.getJobId(), "Info", r.getServerName(), r.getLastLocalResponse().RESPONSE_MSG, r.getDbEntry());
                } else if (type.equals("O")) {
                    msg = XmlSimpleMessages.createConfirmMessage(mClientID, r.getJobId(), "StatusUpdate", "confirmed", r.getServerName(), String.valueOf(r.getPersonID()), r.getLastLocalResponse().RESPONSE_MSG, r.getDbEntry(), r.getTaskID());
                } else if (type.equals("R")) {
                    msg = XmlSimpleMessages.createConfirmMessage(mClientID, r.getJobId(), "StatusUpdate", "rejected", r.getServerName(), String.valueOf(r.getPersonID()), r.getLastLocalResponse().RESPONSE_MSG, r.getDbEntry(), r.getTaskID());
                } else if (type.equals("S")) {
                    msg = XmlSimpleMessages.createConfirmMessage(mClientID, r.getJobId(), "S", "suspended", r.getServerName(), String.valueOf(r.getPersonID()), r.getLastLocalResponse().RESPONSE_MSG, r.getDbEntry(), r.getTaskID());
                } else if (type.equals("CON")) {
                    msg = XmlSimpleMessages.createConfirmMessage(mClientID, r.getJobId(), "StatusUpdate", "continued", r.getServerName(), String.valueOf(r.getPersonID()), r.getLastLocalResponse().RESPONSE_MSG, r.getDbEntry(), r.getTaskID());
                }

                // Sends to both servers when both can send; sent becomes true if either did.
                if (mMasterXmlSocket != null) {
		            if (canItSendDataOnMaster()) {
                        mMasterXmlSocket.sendMessageBlocking(msg);
                        sent = true;
                    }
                }

                if (mSupervisorXmlSocket != null) {
                    if (canItSendDataOnSupervisor()) {
                        mSupervisorXmlSocket.sendMessageBlocking(msg);
                        sent = true;
                    }
                }

                // On success the response is marked delivered, saved to files, and a MESSAGE_SENT
                // broadcast limited to this app's package is sent.
                if (sent) {
                    r.getLastLocalResponse().DELIVERED = true;
                    mApplication.saveFiles();
                    Intent intent = new Intent("at.newvoice.mobicall.MESSAGE_SENT");
                    intent.setPackage(NApplication.CONTEXT.getPackageName());
                    mMobiService.sendBroadcast(intent);
                } else {
                    L.w("Could not send message (" + msg + ") Trying again..");
                    NApplication.OUTGOING_Q.add(r);
                    break;
                }
            }

            m_outgoingThread = null;
        }
    }

    /**
     * The constructor writes the request handler and type into the outer fields, so they change as
     * soon as the thread object is built, before start.
     */
    private class RequestLaunchablesFromServerThread extends Thread {
        public RequestLaunchablesFromServerThread(Handler next, int type) {
            setName("RequestLaunchablesThread");
            m_latestGetLaunchHandler = next;
            m_latestGetLaunchType = type;
            setPriority(Thread.MAX_PRIORITY);
        }

        /**
         * Requests the launch alert list on the first ready socket with a blocking send. The
         * handler then gets a code by type: 100 gives 102 on success or 101 on failure, 102 gives
         * 112 or 113, 103 gives 115 or 116, any other gives 109 or 110. The list itself arrives
         * later through incomingRequestedLaunchables.
         */
        public void run() {
            boolean success = false;

            MobiCallXmlSocket sock = getValidXMLSocket();
            if (sock != null) {
                String msg = XmlSimpleMessages.createGetLaunchAlertListMessage(mClientID);
                if (sock.sendMessageBlocking(msg)) {
                    success = true;
                }
            }
            if (success) {
                if (m_latestGetLaunchType == 100)
                    m_latestGetLaunchHandler.sendEmptyMessage(102);
                else {
                    if (m_latestGetLaunchType == 102) {
                        m_latestGetLaunchHandler.sendEmptyMessage(112);
                    } else if (m_latestGetLaunchType == 103) {
                        m_latestGetLaunchHandler.sendEmptyMessage(115);
                    } else m_latestGetLaunchHandler.sendEmptyMessage(109);
                }
            } else {
                L.w("Not requesting launchables: Not connected");
                if (m_latestGetLaunchType == 100)
                    m_latestGetLaunchHandler.sendEmptyMessage(101);
                else {
                    if (m_latestGetLaunchType == 102) {
                        m_latestGetLaunchHandler.sendEmptyMessage(113);
                    } else if (m_latestGetLaunchType == 103) {
                        m_latestGetLaunchHandler.sendEmptyMessage(116);
                    } else m_latestGetLaunchHandler.sendEmptyMessage(110);
                }
            }

        }
    }

    /**
     * While an earlier request thread is alive the call is dropped, and the new handler and type
     * are not stored.
     */
    public void requestLaunch(Handler next, int type) {
        if (m_requestAlarmDefinitionsFromServerThread != null && m_requestAlarmDefinitionsFromServerThread.isAlive()) {
            // a request is already running
        } else {
            m_requestAlarmDefinitionsFromServerThread = new RequestLaunchablesFromServerThread(next, type);
            m_requestAlarmDefinitionsFromServerThread.start();
        }
    }

    /**
     * Broadcasts a drawer refresh and pushes the alarm list to the watch.
     */
    public void alarmsReceived() {
        Utils.broadCastAction("at.newvoice.mobicall.INTENT_REFRESH_DRAWER_ITEMS");

        mMobiService.sendAlarmListToWatch();
    }

    public Context getContext() {
        return mMobiService;
    }

    public ConnectionMonitor getConnectionMonitor() {
        return mConnectionMonitor;
    }

    /**
     * Counts servers whose keep-alive sender already reports connected before this one is
     * registered, so only the first accepted login sends GUI message 4. Example: master accepted
     * first gives count 0 and notifies; supervisor accepted later with master keep-alive connected
     * gives count 1 and does not.
     */
    public void connectionAccepted(MSGLoginResponse res, boolean forMasterConnection) {
        //
        // First notify that it's now open
        //
        int servers = 0;
        if (mMasterConnectionKeepAliveSender.isConnected()) servers++;
        if (mSupervisorConnectionKeepAliveSender.isConnected()) servers++;

        // only notify the GUI if no connection was open before
        if (servers < 1) {
            Message m = new Message();
            m.what = 4;
            m.obj = res;
            mMobiService.GUI_HANDLER.sendMessage(m);
        }

        mMobiService.connectionIsOpen(true);

        mMobiService.setConnected();
        mMobiService.startOutgoingProcess();

        // Cancel login timeout
        mMainThreadHandler.removeCallbacks(forMasterConnection ? mMasterConnectTimeoutJob : mSupervisorConnectTimeoutJob);

        // Keep-alive is started only when the master settings report protocol 3.1 or newer, also
        // for a supervisor login; with an older protocol the count above stays 0 and every
        // accepted login notifies the GUI.
        if (MobiService.MASTER_SERVER_SETTINGS.getProtocolVersion() >= 3.1) {
            if (forMasterConnection) {
                mMasterConnectionKeepAliveSender.onConnected();
            } else {
                mSupervisorConnectionKeepAliveSender.onConnected();
            }
        }
        // The monitor is told which server came up, after the login timeout has already been
        // cancelled.
        mConnectionMonitor.setConnected(forMasterConnection, true);

        // Broadcast action that asks listeners to send their pending updates to the server.
        Utils.broadCastAction("ACTION_SEND_UPDATES_TO_SERVER");
    }

    /**
     * Gets called when connection was rejected or timed out.
     * Updates the GUI to reflect this
     *
     * @param res Server response
     */
    public void connectionNotAccepted(MSGLoginResponse res) {
        Message m = new Message();
        m.what = 3;
        m.obj = res;
        mMobiService.GUI_HANDLER.sendMessage(m);
    }

    public void requestHotelSettings() {
        sendMessage(XmlSimpleMessages.getHotelListMessage(mClientID));
    }

    public void requestRoomStatus() {
        sendMessage(XmlSimpleMessages.createRoomStatusMessage(mClientID));
    }

    public void requestKnownBeacons(String type) {
        sendMessage(XmlSimpleMessages.createBeaconListRequest(type, mClientID));
    }

    /**
     * Room name, command, argument and text are passed through to the room status XML unchanged.
     */
    public void setRoomStatus(String name, int cmd, int arg, String txt) {
        sendMessage(XmlSimpleMessages.setRoomStatusMessage(mClientID, name, cmd, arg, txt));
    }

    public void requestMinibarStatus() {
        sendMessage(XmlSimpleMessages.getMinibarStatusMessage(mClientID));
    }

    /**
     * Attaches the dialog to the master socket, or to the supervisor socket only when master
     * cannot send.
     */
    public void setCameraViewer(CameraViewDialog dialog) {
        if (canItSendDataOnMaster()) {
            mMasterXmlSocket.setCameraViewer(dialog);
        } else if (canItSendDataOnSupervisor()) {
            mSupervisorXmlSocket.setCameraViewer(dialog);
        }
    }

    /**
     * The picture is sent as a file message over the second link of the first ready server.
     */
    public void sendVideoCallPicture(String filename, String filetype, boolean viewable) {
        if (canItSendDataOnMaster()) {
            mMasterXmlSocket.sendMessageOnSecondary(mMasterXmlSocket.getFileMessage(filename, filetype, viewable));
        } else if (canItSendDataOnSupervisor()) {
            mSupervisorXmlSocket.sendMessageOnSecondary(mSupervisorXmlSocket.getFileMessage(filename, filetype, viewable));
        }
    }

    /**
     * Runs on the caller's thread; m_sharedPreferences is set only by reloadSettings, so connect()
     * must have run before this is called.
     */
    public void sendAlarmXML(MSGSendAlarm msaSwap, Handler targetHandler) {
        boolean includePosition = m_sharedPreferences.getBoolean("cbSendPosition", false);
        boolean sendPosition = false;

        // When position sending is enabled and location is available, a status message is queued
        // after the next location fix and the alarm is flagged to carry a position.
        if (includePosition && LocationService.canLocate()) {
            sendStatusUpdatedOnLocationUpdate();
            sendPosition = true;
        }
        LocationData ld = mMobiService.getLocationData();
        if (canItSendDataOnMaster()) {

            // Without an attachment the alarm goes over the socket's primary link; with one, the
            // MMS file message and alarm XML are joined into a single second-link message.
            if (msaSwap.getAttachment() == null) {
                mMasterXmlSocket.sendMessage(mMasterXmlSocket.getAlarmLaunchXML(msaSwap, targetHandler, sendPosition, ld));

            } else {
                mMasterXmlSocket.sendMessageOnSecondary(mMasterXmlSocket.getMMSFileMessage(msaSwap.getAttachment(), "jpeg", msaSwap.getAttachmentB64())
                        + mMasterXmlSocket.getAlarmLaunchXML(msaSwap, targetHandler, sendPosition, ld));
            }
        }

        // The supervisor also gets the alarm; the caller's thread sleeps 100 ms first whenever
        // supervisor can send, even if master did not send, and an interrupt is only printed.
        if (canItSendDataOnSupervisor()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            if (msaSwap.getAttachment() == null) {
                mSupervisorXmlSocket.sendMessage(mSupervisorXmlSocket.getAlarmLaunchXML(msaSwap, targetHandler, sendPosition, ld));
            } else {
                mSupervisorXmlSocket.sendMessageOnSecondary(mSupervisorXmlSocket.getMMSFileMessage(msaSwap.getAttachment(), "jpeg", msaSwap.getAttachmentB64())
                        + mSupervisorXmlSocket.getAlarmLaunchXML(msaSwap, targetHandler, sendPosition, ld));
            }
        }
    }

    /**
     * Like sendAlarmXML, but the launch XML always goes over the second link and is prefixed by
     * the MMS file message only when an attachment name is given.
     */
    public void sendTaskXML(String recipient, String subject, String comment, String callbackNumber, String attachmentName, String attachmentType, String b64,
                            Handler targetHandler, String jobID, boolean includePosition) {
        boolean sendPosition = false;
        if (includePosition && LocationService.canLocate()) {
            sendStatusUpdatedOnLocationUpdate();
            sendPosition = true;
        }
        if (canItSendDataOnMaster()) {
            String file = "";
            if (attachmentName != null) {
                file += mMasterXmlSocket.getMMSFileMessage(attachmentName, attachmentType, b64);
            }
            file += mMasterXmlSocket.getLaunchXML(recipient, subject, comment, sendPosition, attachmentName, targetHandler, jobID, includePosition, null);
            mMasterXmlSocket.sendMessageOnSecondary(file);
        }
        if (canItSendDataOnSupervisor()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            String file = "";
            if (attachmentName != null) {
                file += mSupervisorXmlSocket.getMMSFileMessage(attachmentName, attachmentType, b64);
            }
            file += mSupervisorXmlSocket.getLaunchXML(recipient, subject, comment, sendPosition, attachmentName, targetHandler, jobID, includePosition, null);
            mSupervisorXmlSocket.sendMessageOnSecondary(file);
        }
    }

    /**
     * Sends phone information to server (non blocking) once a location has been fetched.
     * Does NOT send information, if location service is currently NOT active!
     * Will do nothing in that case
     */
    private void sendStatusUpdatedOnLocationUpdate() {
        // Sends a non-full status message once the running location service delivers its next fix;
        // without a running service only an error is logged.
        final LocationService locationService = LocationService.getInstance();
        if (locationService == null) {
            L.e("MCALL", "Will not send status information on location update: No location service active!");
        } else {
            locationService.fetchLocation(l -> sendPhoneStatusInformation(false));
        }
    }

    /**
     * An attachment is included only when both its name and base64 data are present and always
     * uses type "jpg"; master is preferred, supervisor is the fallback.
     */
    public void sendXMLTaskComment(String jobID, String type, String subject, String text, String attachment, String b64) {
        if (canItSendDataOnMaster()) {
            String file = "";
            if (attachment != null && b64 != null) {
                file += mMasterXmlSocket.getMMSFileMessage(attachment, "jpg", b64);
            }
            file += XmlSimpleMessages.getCommentXML(mClientID, jobID, type, subject, text, attachment);
            mMasterXmlSocket.sendMessageOnSecondary(file);
        } else if (canItSendDataOnSupervisor()) {
            String file = "";
            if (attachment != null && b64 != null) {
                file += mSupervisorXmlSocket.getMMSFileMessage(attachment, "jpg", b64);
            }
            file += XmlSimpleMessages.getCommentXML(mClientID, jobID, type, subject, text, attachment);
            mSupervisorXmlSocket.sendMessageOnSecondary(file);
        }
    }

    /**
     * Sends phone information to server (non-blocking)
     */
    public void sendPhoneStatusInformation(boolean full) {
        // full is passed to the status builder; the message is queued for the second link and
        // dropped with a log when no server can send.
        String statusMessage = StatusMessageXml.createStatusMessage(mClientID, full);
        L.d("Sending status information of length: " + statusMessage.length());
        sendMessageSecondary(statusMessage);
    }

    /**
     * Sends phone information to server (blocking)
     *
     * @return True if the message gets sent, false if not
     */
    public boolean sendPhoneStatusInformationBlocking(boolean full) {
        String statusMessage = StatusMessageXml.createStatusMessage(mClientID, full);
        L.d("Sending status information (blocking) of length: " + statusMessage.length());
        // Runs on the caller's thread, master first, and returns false when neither server can
        // send.
        return sendMessageSecondaryBlocking(statusMessage, false);
    }

    /**
     * Both sends are posted to the sending thread, the supervisor one 100 ms later, so they run in
     * that order; each side reports whether it sent to the shared callback handler.
     */
    public void sendTAE(int measure, TaeSendingCallback callback, LocationData ld) {
        TaeCallbackHandler callbackHandler = new TaeCallbackHandler(callback);

        // Send the TAE on both master and supervisor connection
        mSendingThreadHandler.post(() -> {
            if (canItSendDataOnMaster() && mMasterXmlSocket != null) {
                mMasterXmlSocket.sendTAE(measure, callbackHandler.masterHandler, ld);
                callbackHandler.setMasterSendingSuccess(true);
            } else {
                callbackHandler.setMasterSendingSuccess(false);
            }
        });
        mSendingThreadHandler.postDelayed(() -> {
            if (canItSendDataOnSupervisor() && mSupervisorXmlSocket != null) {
                mSupervisorXmlSocket.sendTAE(measure, callbackHandler.supervisorHandler, ld);
                callbackHandler.setSupervisorSendingSuccess(true);
            } else {
                callbackHandler.setSupervisorSendingSuccess(false);
            }
        }, 100);
    }

    /**
     * Posted to GUI_HANDLER because this is called from socket and connection threads, and Toast
     * needs a looper thread.
     */
    private void showToast(String msg) {
        mMobiService.GUI_HANDLER.post(() -> Toast.makeText(mMobiService, msg, Toast.LENGTH_LONG).show());
    }

    public void sendConfigToMobiCall(String section, String data) {
        sendMessage(XmlSimpleMessages.createExportConfigMessage(mClientID, section, data));
    }

    /**
     * Announcement images ask the blocking second-link send to try supervisor first; the result
     * reports whether any server took the request.
     */
    public boolean sendFileRequest(String fileID, Integer offset, boolean viewable, boolean isAnnouncementImage) {
        L.i("Sending file request for " + fileID);
        return sendMessageSecondaryBlocking(XmlSimpleMessages.createAttachmentRequestMessage(fileID, offset, viewable, mClientID), isAnnouncementImage);
    }

    public void sendBackupRequest() {
        sendMessage(XmlSimpleMessages.createGetBackupRequestMessage(mClientID));
    }

    public void sendBackupLoad(String connection) {
        sendMessage(XmlSimpleMessages.createSendBackupLoadMessage(connection, mClientID));
    }

    public void getRemoteConfigFromServer() {
        sendMessage(XmlSimpleMessages.createGetConfigMessage(mClientID));
    }

    public void sendLegacyPresenceStatus(boolean available) {
        sendMessage(RegisterClientXml.createRegisterClientXML(mClientID, available));
    }

    /**
     * Queued on the sending thread; which server can send is checked when the runnable runs, not
     * when it is queued, and with none ready the message is dropped without a log.
     */
    public void sendMessage(final String message) {
        mSendingThreadHandler.post(() -> {
            if (canItSendDataOnMaster()) {
                mMasterXmlSocket.sendMessageBlocking(message);
            } else if (canItSendDataOnSupervisor()) {
                mSupervisorXmlSocket.sendMessageBlocking(message);
            }
        });
    }

    /**
     * Same queuing as sendMessage but over the second link; a dropped message is logged truncated
     * to 400 characters.
     */
    private void sendMessageSecondary(final String message) {
        mSendingThreadHandler.post(() -> {
            if (canItSendDataOnMaster()) {
                mMasterXmlSocket.sendMessageOnSecondary(message);
            } else if (canItSendDataOnSupervisor()) {
                mSupervisorXmlSocket.sendMessageOnSecondary(message);
            } else {
                L.d("Not sending xml, no connection available: " + StringUtils.truncate(message, 400));
            }
        });
    }

    /**
     * Runs on the caller's thread. With supervisorFirst and supervisor ready, supervisor is used
     * even when master is ready; otherwise master first, then supervisor, and false when neither
     * can send.
     */
    private boolean sendMessageSecondaryBlocking(final String message, boolean supervisorFirst) {
        if (supervisorFirst && canItSendDataOnSupervisor()) {
            mSupervisorXmlSocket.sendMessageOnSecondary(message);
            return true;
        }
        if (canItSendDataOnMaster()) {
            mMasterXmlSocket.sendMessageOnSecondary(message);
            return true;
        } else if (canItSendDataOnSupervisor()) {
            mSupervisorXmlSocket.sendMessageOnSecondary(message);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Set by the first socket built by either connection thread and never reset.
     */
    private boolean isXmlBroadcastReceiverRegistered = false;

    /**
     * Returns true exactly once, so only the first socket created is told to register its XML
     * receiver.
     */
    private boolean shouldRegisterXMLReceiver() {
        if (!isXmlBroadcastReceiverRegistered) {
            isXmlBroadcastReceiverRegistered = true;
            return true;
        }
        return false;
    }

    /**
     * Picks the socket when the queued runnable runs, so a disconnect in between leads to a logged
     * skip instead of a send.
     */
    void sendKeepAlive(boolean master) {
        mSendingThreadHandler.post(() -> {
            MobiCallXmlSocket socket = master ? mMasterXmlSocket : mSupervisorXmlSocket;
            if (socket == null) {
                L.w("MCALL", "NOT sending keep alive for master " + master + ": Socket is null!");
                return;
            }
            socket.sendMessageBlocking(XmlUtil.createMessageWithHeader("<keepalive/>\n", mClientID));
        });
    }

    /**
     * Primary master connection: creates the socket, waits for network, connects, registers, and
     * then receives on the master link until the socket field is cleared or receive ends the loop.
     */
    private class EstablishMasterConnection extends Thread {
        /**
         * Volatile so a stop requested from disconnect or the reconnect path is seen by this
         * thread.
         */
        public volatile boolean STOP_MASTER_CONNECTION_THREAD;

        public EstablishMasterConnection() {
            STOP_MASTER_CONNECTION_THREAD = false;
            setName("MasterConn");
            setPriority(Thread.MAX_PRIORITY);
        }

        public void run() {
            L.d("MCALL", "Establish Master Connection Thread started " + Process.myTid());
            try {
                setConnectingToMaster();

                int port = 0;
                // A non-numeric port throws NumberFormatException, which the catch below turns
                // into an abort.
                if (mMasterServerPort != null) port = Integer.parseInt(mMasterServerPort);

                final SocketConfig socketConf = new SocketConfig(true, mMasterServerAddress, port, mUseTls);
                // The socket is published in the shared field before it connects, so other threads
                // can see a socket that is not connected yet.
                mMasterXmlSocket = new MobiCallXmlSocket(socketConf, ConnectionManager.this, shouldRegisterXMLReceiver());

                // A stop requested while the socket was being built ends the thread before any
                // network work.
                if (STOP_MASTER_CONNECTION_THREAD) {
                    abortMaster();
                    return;
                }

                // wait for internet access
                while (!isNetworkConnected()) {
                    // Repeats once per second with a no-internet broadcast on every pass; an
                    // interrupt is only logged, so the wait ends only when the network returns or
                    // the stop flag is set.
                    L.d("MCALL",
                        "Master ConnThread: NO INTERNET ACCESS! Waiting for the Phone to get an internet connection.");
                    NetUtil.sendConnectionErrorBroadcast(NApplication.CONTEXT.getString(R.string.no_internet));
                    Utils.broadCastAction("INTENT_ACTION_NO_INTERNET_ACCESS");

                    try {
                        sleep(1000);
                        if (STOP_MASTER_CONNECTION_THREAD) {
                            abortMaster();
                            return;
                        }
                    } catch (InterruptedException e) {
                        L.e(e);
                    }
                }

                // A failed connect ends the thread through abortMaster, which only marks master
                // disconnected.
                if (!mMasterXmlSocket.connect()) {
                    abortMaster();
                    return;
                }
                mMasterXmlSocket.readPasswordAndActivateEncryption(true);

                setConnectingToMaster();

                boolean lastStatus = NApplication.CONTEXT.getPresenceOwner().getCurrentLegacyStatus() == LegacyPresenceStatus.NVAvailable;


                String xml = RegisterClientXml.createRegisterClientXML(mClientID, lastStatus);
                // After the registration is sent, a 10-second timeout is armed; removing it first
                // keeps only one pending copy, and connectionAccepted or logonOnMasterComplete
                // cancels it.
                if (mMasterXmlSocket.sendMessageBlocking(xml)) {
                    L.i("CONNECT", "SENT A CONNECT REQUEST!");

                    // Disconnect if no login answer is received within 10 sec
                    mMainThreadHandler.removeCallbacks(mMasterConnectTimeoutJob);
                    mMainThreadHandler.postDelayed(mMasterConnectTimeoutJob, 10000L);

                    // The first pass marks master connected, which clears the connecting flag
                    // before any login answer and releases the second-link thread. receive
                    // returning -1 ends the thread, 1 breaks to the disconnected step at the end,
                    // and any other value refreshes the keep-alive timeout.
                    while (mMasterXmlSocket != null) {
                        if (!isMasterConnected()) setMasterConnected(true);

                        int res = mMasterXmlSocket.receive(ConnectionManager.this, true, true);
                        if (res == -1) {
                            L.d("MCALL", "Establish Master Connection Thread finished " + Process.myTid());
                            setMasterConnected(false);
                            return;
                        } else if (res == 1) {
                            L.e("MCALL", "XML Parse failed... reconnect to server?");
                            setMasterConnected(false);
                            break;
                        } else {
                            // successful response, clears keep-alive timeout
                            mMasterConnectionKeepAliveSender.onMessageReceived();
                        }
                    }
                } else {
                    L.e("MCALL", "Couldn't send message authentication...");
                }
            } catch (Exception e) {
                // The stop flag silences the log for intentional shutdowns; the socket is taken
                // out of the shared field before closing so other threads see null, not a closed
                // socket.
                if (!STOP_MASTER_CONNECTION_THREAD) {
                    L.e(e);
                }
                MobiCallXmlSocket failedSocket = mMasterXmlSocket;
                mMasterXmlSocket = null;
                if (failedSocket != null) failedSocket.disconnect();
                abortMaster();
                return;
            }
            // Reached after a parse failure, after a failed registration send, or when the socket
            // field was cleared by disconnect.
            setMasterConnected(false);
            L.d("MCALL", "Establish connection thread finished " + Process.myTid());
        }

        /**
         * Only clears the connected state; the socket field is left as it is.
         */
        private void abortMaster() {
            L.d("MCALL", "Establish Master Connection Thread aborted and finished " + Process.myTid());
            setMasterConnected(false);
        }
    }

    /**
     * Master second link: waits for the primary to be connected, opens the second link, sends the
     * connection ID on it, then receives on it until stopped.
     */
    private class EstablishMasterSecondLinkConnection extends Thread {
        public volatile boolean STOP_MASTER_CONNECTION_THREAD;

        public EstablishMasterSecondLinkConnection() {
            STOP_MASTER_CONNECTION_THREAD = false;
            setName("MasterSecondLink");
            setPriority(Thread.MAX_PRIORITY);
        }

        public void run() {
            L.d("MCALL", "Establish Master Second Link Connection Thread started " + Process.myTid());
            // Wait until the master connection is up
            while (!mIsMasterConnected || mMasterXmlSocket == null) {
                try {
                    // This 100 ms poll does not check the stop flag, so the thread waits here
                    // until the master primary marks itself connected, and interrupts are only
                    // logged.
                    sleep(100);
                } catch (InterruptedException e) {
                    L.e(e);
                }
            }

            try {
                if (STOP_MASTER_CONNECTION_THREAD) {
                    abortMasterSecondLink();
                    return;
                }

                // wait for internet access
                while (!isNetworkConnected()) {
                    try {
                        sleep(1000);
                        if (STOP_MASTER_CONNECTION_THREAD) {
                            // The flag is reset before aborting, and the abort replaces the thread
                            // field with an unstarted thread that establishConnections can start.
                            STOP_MASTER_CONNECTION_THREAD = false;
                            abortMasterSecondLink();
                            return;
                        }
                    } catch (InterruptedException e) {
                        L.e(e);
                    }
                }
                if (!mMasterXmlSocket.openSecondLink()) {
                    abortMasterSecondLink();
                    return;
                }

                // false selects the second link's password and encryption setup, where the primary
                // thread passes true.
                mMasterXmlSocket.readPasswordAndActivateEncryption(false);

                // We will wait until we have the connection ID!
                while (MobiService.MASTER_SERVER_SETTINGS.getConnectionID() == null) sleep(200);

                // The connection ID is polled every 200 ms; disconnect resets it, so after a
                // reconnect this waits for the new one, and the ID string itself is the first
                // message on the second link.
                String xml = MobiService.MASTER_SERVER_SETTINGS.getConnectionID();
                // The setup flag is raised before the ID is sent and lowered with false on each
                // failure or exit path below.
                mMasterXmlSocket.setSecondLinkSetup(true, true);
                if (mMasterXmlSocket.sendMessageOnSecondary(xml)) {
                    L.i("CONNECT", "SENT CONNECTION ID (" + xml + ") FOR THE SECOND LINK!");
                    // Ends when the socket field is cleared, the stop flag is set, receive returns
                    // -1 (thread returns) or 1 (loop breaks); other results just loop.
                    while (true) {
                        if (mMasterXmlSocket == null) {
                            break;
                        }
                        if (STOP_MASTER_CONNECTION_THREAD) {
                            break;
                        }

                        int res = mMasterXmlSocket.receive(ConnectionManager.this, true, false);
                        if (res == -1) {
                            L.d("MCALL", "Establish Master Second Link Connection Thread stopped " + Process.myTid());
                            mMasterXmlSocket.setSecondLinkSetup(true, false);
                            return;
                        } else if (res == 1) {
                            L.e("MCALL", "XML Parse failed... reconnect to server?");
                            mMasterXmlSocket.setSecondLinkSetup(true, false);
                            break;
                        }
                    }
                } else {
                    L.e("MCALL", "Couldn't send connection ID for the second link...");
                    mMasterXmlSocket.setSecondLinkSetup(true, false);
                }
            } catch (Exception e) {
                // Exceptions are logged and only the thread field is replaced; the master socket
                // and its connected state stay as they are.
                L.e(e);
                abortMasterSecondLink();
                return;
            }
            L.d("MCALL", "Establish Master Second Link Connection Thread finished " + Process.myTid());
        }

        private void abortMasterSecondLink() {
            L.d("MCALL", "Establish Master Second Link Connection Thread aborted and finished " + Process.myTid());
            // Replacing the field with an unstarted thread is what lets establishConnections start
            // a new second link later.
            mMasterSecondLinkThread = new EstablishMasterSecondLinkConnection();
        }
    }

    /**
     * Primary supervisor connection, the same flow as the master thread against the supervisor
     * fields, settings and timeout job.
     */
    private class EstablishSupervisorConnection extends Thread {

        public volatile boolean STOP_SUPERVISOR_CONNECTION_THREAD;

        public EstablishSupervisorConnection() {
            STOP_SUPERVISOR_CONNECTION_THREAD = false;
            setName("SupervisorConn");
            setPriority(Thread.MAX_PRIORITY);
        }

        public void run() {
            try {
                // A 2.5-second delay before starting lets the master connection, started at the
                // same time, begin first; an interrupt only prints and the thread goes on.
                sleep(2500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            L.d("MCALL", "Establish Supervisor Connection Thread started " + Process.myTid());
            try {
                setConnectingToSupervisor();

                int port = 0;
                if (mSupervisorServerPort != null) port = Integer.parseInt(mSupervisorServerPort);

                final SocketConfig socketConf = new SocketConfig(false, mSupervisorServerAddress, port, mUseTls);
                mSupervisorXmlSocket = new MobiCallXmlSocket(socketConf, ConnectionManager.this, shouldRegisterXMLReceiver());

                if (STOP_SUPERVISOR_CONNECTION_THREAD) {
                    // Unlike the master thread, this path resets the stop flag before aborting.
                    STOP_SUPERVISOR_CONNECTION_THREAD = false;
                    abortSupervisor();
                    return;
                }

                // wait for internet access
                while (!isNetworkConnected()) {
                    L.d("MCALL",
                        "Supervisor ConnThread: NO INTERNET ACCESS! Waiting for the Phone to get an internet connection.");
                    NetUtil.sendConnectionErrorBroadcast(NApplication.CONTEXT.getString(R.string.no_internet));
                    Utils.broadCastAction("INTENT_ACTION_NO_INTERNET_ACCESS");

                    try {
                        sleep(1000);
                        if (STOP_SUPERVISOR_CONNECTION_THREAD) {
                            STOP_SUPERVISOR_CONNECTION_THREAD = false;
                            abortSupervisor();
                            return;
                        }
                    } catch (InterruptedException e) {
                        L.e(e);
                    }
                }

                if (!mSupervisorXmlSocket.connect()) {
                    abortSupervisor();
                    return;
                }
                mSupervisorXmlSocket.readPasswordAndActivateEncryption(true);

                setConnectingToSupervisor();

                boolean lastStatus = NApplication.CONTEXT.getPresenceOwner().getCurrentLegacyStatus() == LegacyPresenceStatus.NVAvailable;

                String xml = RegisterClientXml.createRegisterClientXML(mClientID, lastStatus);
                if (mSupervisorXmlSocket.sendMessageBlocking(xml)) {
                    L.i("CONNECT", "SENT A CONNECT REQUEST FOR SUPERVISOR!");

                    // Disconnect if no login answer is received within 10 sec
                    mMainThreadHandler.removeCallbacks(mSupervisorConnectTimeoutJob);
                    mMainThreadHandler.postDelayed(mSupervisorConnectTimeoutJob, 10000L);

                    while (mSupervisorXmlSocket != null) {
                        if (!isSupervisorConnected()) setSupervisorConnected(true);

                        // false selects supervisor handling in the socket's receive, and true
                        // marks this as the primary link.
                        int res = mSupervisorXmlSocket.receive(ConnectionManager.this, false, true);
                        if (res == -1) {
                            setSupervisorConnected(false);
                            return;
                        } else if (res == 1) {
                            L.e("MCALL", "XML Parse failed... reconnect to Supervisor server?");
                            setSupervisorConnected(false);
                            break;
                        } else {
                            // successful response, clears keep-alive timeout
                            mSupervisorConnectionKeepAliveSender.onMessageReceived();
                        }
                    }
                } else {
                    L.e("MCALL", "Couldn't send message authentication...");
                }
            } catch (Exception e) {
                // Every exception is logged, with no stop-flag check, then the socket is closed
                // after the shared field is cleared.
                L.e(e);
                MobiCallXmlSocket failedSocket = mSupervisorXmlSocket;
                mSupervisorXmlSocket = null;
                if (failedSocket != null) failedSocket.disconnect();
                abortSupervisor();
                return;
            }
            setSupervisorConnected(false);
            L.d("MCALL", "Establish connection thread finished");
        }

        private void abortSupervisor() {
            L.d("MCALL", "Establish Supervisor Connection Thread aborted and finished " + Process.myTid());
            setSupervisorConnected(false);
        }

    }

    /**
     * Supervisor second link. Unlike the master version, a -1 from receive or a normal end also
     * marks supervisor disconnected, and an exception closes the whole supervisor socket.
     */
    private class EstablishSupervisorSecondLinkConnection extends Thread {
        public volatile boolean STOP_SUPERVISOR_CONNECTION_THREAD;

        public EstablishSupervisorSecondLinkConnection() {
            STOP_SUPERVISOR_CONNECTION_THREAD = false;
            setName("SupervisorSecondLink");
            setPriority(Thread.MAX_PRIORITY);
        }

        public void run() {
            L.d("MCALL", "Establish Supervisor Second Link Connection Thread started " + Process.myTid());

            // Wait until the supervisor connection is up
            while (!mIsSupervisorConnected || mSupervisorXmlSocket == null) {
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    L.e(e);
                }
            }

            try {
                if (STOP_SUPERVISOR_CONNECTION_THREAD) {
                    abortSupervisorSecondLink();
                    return;
                }

                // wait for internet access
                while (!isNetworkConnected()) {
                    try {
                        sleep(1000);
                        if (STOP_SUPERVISOR_CONNECTION_THREAD) {
                            STOP_SUPERVISOR_CONNECTION_THREAD = false;
                            abortSupervisorSecondLink();
                            return;
                        }
                    } catch (InterruptedException e) {
                        L.e(e);
                    }
                }

                if (!mSupervisorXmlSocket.openSecondLink()) {
                    abortSupervisorSecondLink();
                    return;
                }
                mSupervisorXmlSocket.readPasswordAndActivateEncryption(false);

                // We will wait until we have the connection ID!
                while (MobiService.SUPERVISOR_SERVER_SETTINGS.getConnectionID() == null) sleep(200);

                String xml = MobiService.SUPERVISOR_SERVER_SETTINGS.getConnectionID();
                mSupervisorXmlSocket.setSecondLinkSetup(false, true);
                if (mSupervisorXmlSocket.sendMessageOnSecondary(xml)) {
                    L.i("CONNECT", "SENT CONNECTION ID (" + xml + ") FOR THE SECOND LINK!");
                    while (true) {
                        if (mSupervisorXmlSocket == null) {
                            break;
                        }
                        if (STOP_SUPERVISOR_CONNECTION_THREAD) {
                            break;
                        }

                        int res = mSupervisorXmlSocket.receive(ConnectionManager.this, false, false);
                        if (res == -1) {
                            L.d("MCALL", "Establish Master Second Link Connection Thread stopped " + Process.myTid());
                            // The supervisor is marked disconnected here, which ends
                            // canItSendDataOnSupervisor while the primary thread may still be
                            // receiving.
                            setSupervisorConnected(false);
                            mSupervisorXmlSocket.setSecondLinkSetup(false, false);
                            return;
                        } else if (res == 1) {
                            L.e("MCALL", "XML Parse failed... reconnect to server?");
                            mSupervisorXmlSocket.setSecondLinkSetup(false, false);
                            break;
                        }
                    }
                } else {
                    L.e("MCALL", "Couldn't send connection ID for the second link...");
                    mSupervisorXmlSocket.setSecondLinkSetup(false, false);
                }
            } catch (Exception e) {
                L.e(e);
                // Closing the socket also ends the supervisor receive loop.
                MobiCallXmlSocket failedSocket = mSupervisorXmlSocket;
                // Nulling the field before disconnecting makes the primary loop's null check end
                // it as well.
                mSupervisorXmlSocket = null;
                if (failedSocket != null) failedSocket.disconnect();
                abortSupervisorSecondLink();
                return;
            }
            L.d("MCALL", "Establish Master Second Link Connection Thread finished " + Process.myTid());
            // A normal end of the second-link loop also marks the supervisor disconnected.
            setSupervisorConnected(false);
        }

        private void abortSupervisorSecondLink() {
            L.d("MCALL", "Establish Master Second Link Connection Thread aborted");
            // Leaves an unstarted thread in the field so establishConnections can start a new one.
            mSupervisorSecondLinkThread = new EstablishSupervisorSecondLinkConnection();
        }
    }

    //
    // -- Connecting timeout jobs
    //
    private final Runnable mMasterConnectTimeoutJob = new Runnable() {
        // Runs on mMainThreadHandler 10 seconds after the master registration unless cancelled;
        // disconnect(true, false) re-posts itself to the sending thread when this runs on the main
        // looper, then the disconnected and no-login-answer broadcasts follow at once.
        @Override
        public void run() {
            L.e("CONNECT", "We have not received an answer to Master LOGON in 10 sec, will now reconnect");
            disconnect(true, false);
            mMainThreadHandler.removeCallbacks(this);

            Utils.broadCastAction("INTENT_ACTION_DISCONNECTED");
            NetUtil.sendConnectionErrorBroadcast(NApplication.CONTEXT.getString(R.string.no_login_answer));
        }
    };

    private final Runnable mSupervisorConnectTimeoutJob = new Runnable() {
        // Supervisor counterpart of the master timeout, closing only the supervisor connection.
        @Override
        public void run() {
            L.e("CONNECT", "We have not received an answer to Supervisor LOGON in 10 sec, will now reconnect");
            disconnect(false, true);
            mMainThreadHandler.removeCallbacks(this);

            Utils.broadCastAction("INTENT_ACTION_DISCONNECTED");
            NetUtil.sendConnectionErrorBroadcast(NApplication.CONTEXT.getString(R.string.no_login_answer));
        }
    };

    /**
     * With honorMasterServerSetting true the answer is always true; otherwise it is true only
     * while master is not connected or still connecting, so a fully connected master gives false.
     */
    public boolean shouldRequestOrReceiveData(boolean honorMasterServerSetting) {
        if (honorMasterServerSetting) {
            return true;
        } else {
            // true while the master connection is not open
            return !mIsMasterConnected || mIsMasterConnecting;
        }
    }

    /**
     * @return The ClientID for the current login, defined in Settings
     */
    public String getClientID() {
        return mClientID;
    }

    public boolean isMasterConnecting() {
        return mIsMasterConnecting;
    }

    public boolean isSupervisorConnecting() {
        return mIsSupervisorConnecting;
    }

    /**
     * Needs connected true, connecting false and a socket present; all three hold only after the
     * primary receive loop has started.
     */
    public boolean canItSendDataOnMaster() {
        return mIsMasterConnected && !mIsMasterConnecting && mMasterXmlSocket != null;
    }

    public boolean canItSendDataOnSupervisor() {
        return mIsSupervisorConnected && !mIsSupervisorConnecting && mSupervisorXmlSocket != null;
    }

    /**
     * True when at least one of the two servers passes its check.
     */
    public boolean canItSendDataOnAnyServer() {
        return canItSendDataOnMaster() || canItSendDataOnSupervisor();
    }

    /**
     * Returns the very first valid MobiCall XmlSocket which is ready to send or receive data
     *
     * @return The socket, or null if none is ready
     */
    private MobiCallXmlSocket getValidXMLSocket() {
        // Same master-first order as sendMessage, so callers of this socket and of the queued
        // sends agree on the server.
        if (canItSendDataOnMaster()) {
            return mMasterXmlSocket;
        } else if (canItSendDataOnSupervisor()) {
            return mSupervisorXmlSocket;
        }
        return null;
    }
}
