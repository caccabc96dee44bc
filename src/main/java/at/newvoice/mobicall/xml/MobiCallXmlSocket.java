/*
 * Exchanges XML messages with the alarm server over the socket handled by the base class. It
 * builds outgoing launch, file, site-survey and request messages, and it parses incoming messages
 * either with android.sax element trees or with dedicated parser classes. Parsed results go to
 * ConnectionManager, to application-wide owners, to shared preferences or out as broadcasts.
 * Launch requests store the caller's Handler and the launch kind under a new job ID, so that
 * receiveLaunchAnswer can match the server's answer by jobId and send that Handler a result code.
 * An accepted login reply starts the session by requesting launchables, presence data and the
 * ringtone list in sequence. Most receive methods return false when parsing throws or a parser
 * yields null.
 */
package at.newvoice.mobicall.xml;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.RootElement;
import android.sax.TextElementListener;
import android.telephony.CellInfo;
import android.text.TextUtils;
import android.util.Xml;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.RecordUtils;
import at.newvoice.mobicall.beacon.Beacon;
import at.newvoice.mobicall.file.FileSerialized;
import at.newvoice.mobicall.location.LocationService;
import at.newvoice.mobicall.model.LocWiFiModel;
import at.newvoice.mobicall.model.LocationData;
import at.newvoice.mobicall.model.PresencePersonStatuses;
import at.newvoice.mobicall.model.PresenceStatusTypeModel;
import at.newvoice.mobicall.net.ConnectionManager;
import at.newvoice.mobicall.net.SocketConfig;
import at.newvoice.mobicall.records.Attachment;
import at.newvoice.mobicall.records.MSGConfig;
import at.newvoice.mobicall.records.MSGLaunchables;
import at.newvoice.mobicall.records.MSGLoginResponse;
import at.newvoice.mobicall.records.MSGPositionUpdate;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.records.MSGRequestHotel;
import at.newvoice.mobicall.records.MSGResponse;
import at.newvoice.mobicall.records.MSGSendAlarm;
import at.newvoice.mobicall.records.OpenTaskHistoryModel;
import at.newvoice.mobicall.records.OpenTaskPropertiesModel;
import at.newvoice.mobicall.records.RecordUpdate;
import at.newvoice.mobicall.records.RoomStatus;
import at.newvoice.mobicall.utils.LocationUtil;
import at.newvoice.mobicall.xml.incoming.AlarmXmlParsing;
import at.newvoice.mobicall.xml.incoming.FileDownloadMetaData;
import at.newvoice.mobicall.xml.incoming.LaunchablesParsing;
import at.newvoice.mobicall.xml.incoming.PositionUpdateXmlParsing;
import at.newvoice.mobicall.xml.incoming.PresencePersonStatusesParsing;
import at.newvoice.mobicall.xml.incoming.PresenceStatusTypesParsing;
import at.newvoice.mobicall.xml.incoming.RecordUpdateParsing;
import at.newvoice.mobicall.xml.incoming.RemoteConfigParsing;
import at.newvoice.mobicall.xml.outgoing.LocationDataXml;
import at.newvoice.mobicall.xml.outgoing.PositionMessageXml;
import at.newvoice.mobicall.xml.outgoing.XmlSimpleMessages;

import ch.newvoice.mobicall.beacon.BeaconMeasureHistoryModel;
import ch.newvoice.mobicall.beacon.androidApi.AndroidApiBeaconService;
import ch.newvoice.mobicall.beacon.brinovo.FvdLocHistories;
import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.settings.MobicallServerSettings;
import ch.newvoice.mobicall.util.DefaultStrings;
import ch.newvoice.mobicall.util.FileUtils;
import ch.newvoice.mobicall.util.StringUtils;
import ch.newvoice.mobicall.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ConcurrentSkipListMap;

import org.xml.sax.Attributes;

/**
 * Class taking care of XML messages to and from the MobiCall alarms server
 */
final public class MobiCallXmlSocket extends MobiCallBasicXMLSocket {

    /**
     * Extra key under which the raw body of a backuplist config reply is put into the
     * NV_CONFIG_RECEIVED_BACKUPLIST broadcast.
     */
    public final static String NV_CONFIG_BACKUP_FILELIST = "NV_CONFIG_BACKUP_FILELIST";
    /**
     * Action broadcast by receiveConfigReply when the reply's action is backuplist; the file list
     * travels as the NV_CONFIG_BACKUP_FILELIST extra.
     */
    public final static String NV_CONFIG_RECEIVED_BACKUPLIST = "NV_CONFIG_RECEIVED_BACKUPLIST";
    /**
     * Action broadcast as soon as a configreply start tag with action saved is seen; no body is
     * needed for it.
     */
    public final static String NV_CONFIG_SAVED = "NV_CONFIG_SAVED";
    /**
     * Action broadcast after a configload reply body has been written into the application
     * preferences.
     */
    public final static String NV_CONFIG_LOADED = "NV_CONFIG_LOADED";

    /**
     * Callers' Handlers keyed by the job ID sent in a launch. Each entry is put before the launch
     * is sent and removed once its answer is processed. A concurrent map lets sending and
     * receiving code touch it without extra locking.
     */
    private final ConcurrentSkipListMap<String, Handler> m_HandlerList = new ConcurrentSkipListMap<>();
    /**
     * Handler on the main looper. Report records are posted through it, and missing ringtone files
     * are requested through it after a one-second delay.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Launch kind per job ID. receiveLaunchAnswer reads it to pick the result code family.
     * putIfAbsent keeps the first kind stored for an ID.
     */
    private final ConcurrentSkipListMap<String, LaunchedElement> mLaunchedElements = new ConcurrentSkipListMap<>();
    /**
     * Room status currently being filled while a roomstatus message is parsed. A new one is
     * created at each arrayelement start and appended to the global list at its end, and the child
     * listeners write into it in between.
     */
    private RoomStatus m_roomStatus = null;
    /**
     * Set from the ref attribute of the latest report root. It is used after parsing to find the
     * record the report belongs to.
     */
    private String m_reportRef = null;
    /**
     * Result status parsed from a report's resultStatus attribute. When the attribute is empty or
     * absent, the value from the previous report is kept.
     */
    private int mResultStatus = 0;
    /**
     * Counter used for camera picture file names. It resets to 0 on a camera open request and is
     * incremented once per getFileMessage call.
     */
    private int m_CamPicNum = 0;

    /**
     * super runs first, so the base class has its manager and config before the broadcast filter
     * is built here.
     */
    public MobiCallXmlSocket(SocketConfig config, ConnectionManager mgr, boolean isMasterSocket) {
        super(mgr, config);

        // One filter covers the config export, backup list and backup request actions, plus two
        // actions that deliver popups and alarm status updates from push messages.
        IntentFilter intentFilter = new IntentFilter(NV_SEND_CONFIG_EXPORT);
        intentFilter.addAction(NV_CONFIG_GETBACKUPS);
        intentFilter.addAction(NV_CONFIG_BACKUP_REQUEST);
        intentFilter.addAction("NV3G_POPUP_OVER_FCM");
        intentFilter.addAction("at.newvoice.mobicall.ALARM_STATUS_UPDATE_OVER_FCM");
        // Only the master socket registers the receiver. A supervisor instance built with false
        // never receives these broadcasts through this object.
        if(isMasterSocket)
        {
            L.v("MCALL", "Register Broadcast Receiver in MobiCallXmlSocket");
            NApplication.CONTEXT.registerReceiver(this, intentFilter);
        }
    }

    /**
     * Packs beacon and location histories, wifi scan results and cell data into one position
     * message under the given reference. It goes out through sendMessageOnSecondary instead of
     * sendMessage.
     */
    public void sendSiteSurvey(ArrayList<BeaconMeasureHistoryModel> beaconHistory, Location phoneLocation, ArrayList<FvdLocHistories> fvdHistory, List<ScanResult> wifiList, String reference, String networkOperator, List<CellInfo> cellInfoList) {
        String message = PositionMessageXml.createPositionMessage(reference, phoneLocation, beaconHistory, fvdHistory, wifiList, true, networkOperator, cellInfoList);
        sendMessageOnSecondary(message);
    }

    /**
     * The builder takes the message text first and the tag ID second, the reverse of this method's
     * parameter order.
     */
    public void sendNFCTagInformation(String nfcID , String message){
        String messageNFC = XmlSimpleMessages.createNFCPositionMessage(message, nfcID);
        sendMessageOnSecondary(messageNFC);
    }

    //---------------TAE Launch message-----------------------------------------------------------
    public void sendTAE(int alarmKey, Handler _handler, LocationData locationData) {
        // The job ID is the only key that ties the server's launch answer back to this call. The
        // handler is stored before sending, so the answer lookup can find it.
        String jobID = Utils.createJobID();
        if (_handler != null) {
            m_HandlerList.put(jobID, _handler);
        }
        // alarmKey is an int and goes in unquoted by sanitizing. The location child elements
        // follow before the launch element is closed.
        String message = "<launch jobId=\"" + jobID + "\" alarmKey=\"" + alarmKey + "\" type=\"tae\" >";
        Location gpsLocation = null;

        // The whole location block is left out when locationData is null. The launch then carries
        // only the key and type.
        if(locationData != null) {
            gpsLocation = locationData.getLatestGpsLocation();

            message += "<location ";
            // A location name wins over GPS. For example, a name "Room 12" gives name="Room 12"
            // after XML sanitizing, while no name plus a fix at 47.1/9.5 gives longitude="9.5"
            // latitude="47.1". Without either, an empty name attribute is written.
            if (!TextUtils.isEmpty(locationData.getLocationName())) {
                message += "name=\"" + XmlUtil.sanitizeForXML(locationData.getLocationName()) + "\" />";
            } else if (gpsLocation != null) {
                message += "longitude=\"" + gpsLocation.getLongitude() + "\" " + "latitude=\"" + gpsLocation.getLatitude() + "\" />";
            } else{
                message += "name=\"\" />";
            }

            //Attach all location data here
            message += LocationDataXml.createLocationDataXML(locationData);
        }

        message += "</launch>";
        // The header carries the client ID so the server can assign the launch to this device.
        message = XmlUtil.createMessageWithHeader(message, m_mgr.getClientID());
        // Marks the job as a TAE launch, so its answer maps to codes 118 or 119.
        mLaunchedElements.putIfAbsent(jobID, LaunchedElement.TAE_LAUNCHED);
        // Logging happens before sending, so the log shows the data the message was built from
        // even if sending fails.
        logTAE(alarmKey, locationData);
        sendMessage(message);
    }

    /**
     * Logs the alarm key and the latest GPS fix with its accuracy and age. Beacon and wifi counts
     * are logged only when a fix exists.
     */
    private static void logTAE(int alarmKey, LocationData locationData) {

        Location location = null;

        if(locationData != null){
            location = locationData.getLatestGpsLocation();
        }

        L.h("Sending TAE " + alarmKey);
        if(location != null){
            L.h(" - GPS at lat: " + location.getLatitude() + " lon: " + location.getLongitude() + " acc: " + location.getAccuracy()  + "m age: " + LocationUtil.getLocationAgeMs(location) + "ms");
        }
        else{
            L.h(" - GPS: No data available");
        }

        //Log only when really some location is available
        if(location != null) {
            // The count sums the beacons over all measurement histories; for example, histories
            // holding 3 and 2 beacons log "Beacons: 5".
            int beaconCount = 0;

            for (BeaconMeasureHistoryModel historyModel : locationData.getBeaconMeasurementsHistories()) {
                beaconCount += historyModel.getBeacons().size();
            }

            L.h(" - Beacons: " + beaconCount + " / Wifis: " + locationData.getWifiList().size());
        }
    }

    /**
     * Builds the launch XML for alarms and tasks.
     */
    private String createLaunchXML(String subject, String message, String alarmRef, String filesId, Handler _handler, String type, boolean withLocation, boolean isLocationForced, LocationData locationData) {
        // Each launch gets a fresh job ID for answer matching and a fresh task ID sent as the
        // taskId attribute. The returned string is not sent here; the caller sends it.
        String jobID = Utils.createJobID();
        String taskID = Utils.createTaskID();
        if (_handler != null) {
            m_HandlerList.put(jobID, _handler);
        }

        //Attach basic information
        String requestedAlarmXml = "<launch jobId=\"" + jobID + "\" alarmKey=\"" + alarmRef
                + "\" type=\"" + type
                + "\" taskId=\"" + taskID + "\" >";

        //Add subject and or message if available
        if ((subject != null) && (message != null)) {
            // The message element is written only when both subject and message are non-null. Both
            // values are escaped with FileUtils.escapeString.
            requestedAlarmXml += "<message subject=\"" + FileUtils.escapeString(subject) + "\" message=\"" + FileUtils.escapeString(message) + "\" />";
        }

        //Responding with photos
        if (filesId != null) {
            // filesId refers to file data sent separately with the same id through getFileMessage.
            // The mimetype attribute is fixed.
            requestedAlarmXml += "<attachment filetype=\"unsupported/jpg\" fileid=\"" + filesId + "\" />";
        }

        //location information adding
        if (withLocation) {
            // The location element is opened only when withLocation is set. Its attributes depend
            // on whether a fix is forced or already known.
            requestedAlarmXml += "<location ";

            Location lastKnownLocation = LocationService.getLatestLocation();

            // A forced location sends no coordinates. It sends waitforlocation with the
            // etGPSTimeout preference value, defaulting to "20" when unset. Without forcing, the
            // last known fix is sent when there is one; otherwise the element carries no position
            // attributes.
            if (isLocationForced) {
                String timeoutString = NApplication.getApplicationSharedPreferences().getString("etGPSTimeout", "20");
                requestedAlarmXml += "waitforlocation=\"" + timeoutString + "\" ";
            } else if (lastKnownLocation != null) {
                requestedAlarmXml += "latitude=\"" + lastKnownLocation.getLatitude() + "\" " +
                        "longitude=\"" + lastKnownLocation.getLongitude() + "\" ";
            }

            //Add nearest beacon reference in case some beacon scanner is listening
            AndroidApiBeaconService instance = AndroidApiBeaconService.getInstance();
            // The beacon part is added only when a beacon scanner instance exists and has a
            // nearest beacon. The beacon is written through its string form.
            if (instance != null) {
                Beacon nearestBeacon = instance.getNearestBeacon();
                if (nearestBeacon != null) {
                    requestedAlarmXml += " nearestBeacon=\"" + nearestBeacon + "\" ";
                }
            }

            // Closes the location element opened above. The detailed location data below is
            // appended whether withLocation is set or not.
            requestedAlarmXml += " />";
        }

        //Add all location data (even if no real GPS location can be delivered)
        requestedAlarmXml += LocationDataXml.createLocationDataXML(locationData);

        //Finish overall stuff
        requestedAlarmXml += "</launch>";

        // The type must equal "Alarm" exactly, case included, to be tracked as an alarm; any other
        // type, for example "Task" or "alarm", is tracked as a task and answered with 2001 or
        // 2002.
        mLaunchedElements.putIfAbsent(jobID, type.equals("Alarm") ? LaunchedElement.ALARM_LAUNCHED : LaunchedElement.TASK_LAUNCHED);

        // Wraps the launch body in the message header with this client's ID.
        return XmlUtil.createMessageWithHeader(requestedAlarmXml, m_mgr.getClientID());
    }

    /**
     * Alarm launches have no subject or message. The record's attachment ID becomes filesId, and
     * the record itself decides whether location is included.
     */
    public String getAlarmLaunchXML(MSGSendAlarm selectedRecord, Handler _handler, boolean isLocationForced, LocationData locationData) {
        return createLaunchXML(null, null, selectedRecord.getAlarmKey(), selectedRecord.getAttachment(), _handler, "Alarm", selectedRecord.withLocation(), isLocationForced, locationData);
    }

    /**
     * Same as createLaunchXML, with isLocationForced in fourth position; it is passed on in
     * createLaunchXML's order.
     */
    public String getLaunchXML(String subject, String message, String alarmRef, boolean isLocationForced, String filesId,
                               Handler _handler, String type, boolean withLocation, LocationData locationData) {
        return createLaunchXML(subject, message, alarmRef, filesId, _handler, type, withLocation, isLocationForced, locationData);
    }

    //---------------FileData---------------------------------------------------------------------
    public String getFileMessage(String filesIds, String data, boolean sendHeader) {
        // The name is the client ID, an underscore and the counter zero-padded to four digits. For
        // example, client "C7" with counter 3 gives "C7_0003.jpg", and 12345 stays "12345".
        // Locale.US keeps the digits ASCII.
        String fileName = m_mgr.getClientID() + "_" + String.format(Locale.US, "%04d", m_CamPicNum);
        fileName += ".jpg";

        // size is data.length(), the character count of the string payload that follows the
        // filedata line.
        String requestedAlarmXml = "<filedata id=\"" + filesIds + "\" size=\"" + data.length()
                + "\" filename=\"" + fileName
                + "\" mimetype=\"unsupported/jpg\" />\n";

        // The payload follows the self-closed filedata element after a newline, not inside it.
        requestedAlarmXml += data;
        // The counter advances after the name is built, so the first picture after a camera open
        // request is 0000.
        m_CamPicNum++;
        // With sendHeader false, null is passed in place of the client ID.
        if (sendHeader) {
            return XmlUtil.createMessageWithHeader(requestedAlarmXml, m_mgr.getClientID());
        } else {
            return XmlUtil.createMessageWithHeader(requestedAlarmXml, null);
        }

    }

    /**
     * The file name is the file ID plus the given extension. The mimetype is the same fixed value,
     * and the camera counter is not touched.
     */
    public String getMMSFileMessage(String filesIds, String fileExt, String data) {
        String fileName = filesIds;
        String requestedAlarmXml = "<filedata id=\"" + filesIds + "\" size=\"" + data.length()
                + "\" filename=\"" + fileName + "." + fileExt
                + "\" mimetype=\"unsupported/jpg\" />\n";

        requestedAlarmXml += data;
        return XmlUtil.createMessageWithHeader(requestedAlarmXml, m_mgr.getClientID());
    }

    @Override
    protected boolean receiveLaunchAnswer(ConnectionManager _conMgr, String s) {
        // The launch root supplies jobId, and its status child supplies the success flag in an
        // attribute and any error text in its body.
        RootElement root = new RootElement("launch");
        Element resultStatus = root.getChild("status");
        final XMLLaunchResult launchResult = new XMLLaunchResult();

        root.setStartElementListener(attributes -> launchResult.m_JobID = attributes.getValue("jobId"));
        resultStatus.setTextElementListener(new TextElementListener() {
            @Override
            public void start(Attributes attributes) {
                String status = attributes.getValue("success");
                // Only the exact string "1" counts as success. A missing success attribute throws
                // inside the parse, and the catch below returns false.
                launchResult.m_isOK = (status.equals("1"));
            }

            @Override
            public void end(String body) {
                launchResult.m_ErrorMsg = body;
            }
        });

        try {
            Xml.parse(s, root.getContentHandler());

            // Answers whose job ID has no stored handler are parsed and dropped, and the method
            // still returns true.
            Handler _handler = m_HandlerList.get(launchResult.m_JobID);
            if (_handler != null) {
                LaunchedElement launchedElement = mLaunchedElements.get(launchResult.m_JobID);

                if(launchedElement != null){
                    // The code sent as the message's what value comes from the launch kind and the
                    // success flag; see getHandlerMessageForLaunchResult.
                    _handler.sendEmptyMessage(getHandlerMessageForLaunchResult(launchResult, launchedElement));
                }
                else{
                    L.e("Found handler but no launched element. BUG!");
                }

                // The handler is removed after the answer, so a repeated answer for the same job
                // ID reaches no one.
                m_HandlerList.remove(launchResult.m_JobID);
            }
        } catch (Exception e) {
            L.e("xml ALARM LAUNCH REPORT parse fail: " + e.getMessage());
            L.e(e);
            return false;
        }

        return true;
    }

    /**
     * Maps kind and success to a message code: ALARM_LAUNCHED gives 104 or 105, TASK_LAUNCHED 2001
     * or 2002, and TAE_LAUNCHED 118 or 119. For example, a failed TAE answer yields 119. Any kind
     * not listed logs an error and yields -1.
     */
    private static int getHandlerMessageForLaunchResult(XMLLaunchResult launchResult, LaunchedElement launchedElement) {

        boolean isOK = launchResult.m_isOK;

        switch(launchedElement){
            case ALARM_LAUNCHED: return isOK ? 104 : 105;
            case TASK_LAUNCHED: return isOK ? 2001 : 2002;
            case TAE_LAUNCHED: return isOK ? 118 : 119;
            default:
                L.e("Forgot launch type: " + launchedElement);
                return -1;
        }
    }

    @Override
    protected boolean receiveCamRequest(ConnectionManager _conMgr, String s) {
        // Only action "open" does something. A camera element with no action attribute throws in
        // equals, and the method returns false.
        RootElement root = new RootElement("camera");

        root.setStartElementListener(attributes -> {
            String action = attributes.getValue("action");
            if (action.equals("open")) {
                // The open request is broadcast inside this app's package only. The alarm
                // reference and timeout are passed as raw attribute strings.
                Intent broadcast = new Intent("NV_CAMERA_ACTION_OPEN");
                broadcast.setPackage(NApplication.CONTEXT.getPackageName());
                broadcast.putExtra("alarmRef", attributes.getValue("ref"));
                broadcast.putExtra("timeout", attributes.getValue("timeout"));
                NApplication.CONTEXT.sendBroadcast(broadcast);
                // Resets the picture counter, so file names for this session start again at 0000.
                m_CamPicNum = 0;
            }
        });

        try {
            Xml.parse(s, root.getContentHandler());
            L.d("XML CAMERA REQUEST DONE");
        } catch (Exception e) {
            L.e(e);
            L.e("xml CAMERA REQUEST parse fail");
            return false;
        }

        return true;
    }

    @Override
    protected boolean receiveAlarmReport(ConnectionManager _conMgr, String s) {
        // The response is preset before parsing with status 2, type CO, delivered and the current
        // time. Only the textmsg body is added to it while parsing.
        RootElement root = new RootElement("report");
        Element msg = root.getChild("message");
        Element subject = msg.getChild("subject");
        Element displayMsg = msg.getChild("textmsg");
        MSGResponse resp = new MSGResponse();

        resp.RESPONSE_STATUS = 2;
        resp.RESPONSE_TIME = System.currentTimeMillis();
        resp.RESPONSE_STATUS_TYPE = "CO";
        resp.DELIVERED = true;
        root.setStartElementListener(attributes -> {
            m_reportRef = attributes.getValue("ref");
            String strResultStatus = attributes.getValue("resultStatus");
            if (!TextUtils.isEmpty(strResultStatus)) {
                // A non-numeric resultStatus throws, and the whole report is rejected with false.
                mResultStatus = Integer.parseInt(strResultStatus);
            }

        });
        // The subject is only logged and does not reach the response.
        subject.setEndTextElementListener(body -> L.d("REPORT", "Subject is = " + body));
        displayMsg.setEndTextElementListener(body -> resp.RESPONSE_MSG = body);

        try {
            Xml.parse(s, root.getContentHandler());
            // Looks up the record named by the report's ref after parsing. A known record gets the
            // response appended, the result status set and the read flag raised.
            MSGRecord record = _conMgr.getMessageRecords(m_reportRef);
            if (record != null) {
                record.addResponseMSG(resp);
                record.setResultStatus(mResultStatus);
                record.setReportToRead(true);
            } else {
                // Added and announced on the main thread, as a newly arrived record is.
                MSGRecord report = new MSGRecord(4, resp);
                mMainThreadHandler.post(() -> NApplication.CONTEXT.getRecordsOwner().handleIncomingReport(report));
            }
            L.d("MCALL", "XML ALARM REPORT DONE");
        } catch (Exception e) {
            e.printStackTrace();
            L.e(e);
            L.e("MCALL", "xml ALARM REPORT parse fail");
            return false;
        }

        return true;
    }

    @Override
    protected boolean receiveRoomStatusMessage(ConnectionManager m_mgr, String s) {

        // Each arrayelement becomes one RoomStatus, and its subject, substatus, cleanstatus and
        // location children fill it.
        RootElement root = new RootElement("roomstatus");
        Element roomStatus = root.getChild("arrayelement");
        Element subject = roomStatus.getChild("subject");
        Element substatus = roomStatus.getChild("substatus");
        Element clean = roomStatus.getChild("cleanstatus");
        Element location = roomStatus.getChild("location");
        // The global list is created or emptied before parsing. A parse that fails halfway leaves
        // only the entries read so far.
        if (NApplication.getRoomStatus() == null) {
            NApplication.setRoomStatus(new ArrayList<>());
        } else {
            NApplication.getRoomStatus().clear();
        }

        roomStatus.setElementListener(new ElementListener() {

            @Override
            public void start(Attributes attributes) {
                // A fresh object per element keeps the child listeners from writing into the
                // previous room's entry.
                m_roomStatus = new RoomStatus();
            }

            @Override
            public void end() {
                NApplication.getRoomStatus().add(m_roomStatus);
            }
        });
        subject.setEndTextElementListener(body -> m_roomStatus.setSubject(body));
        substatus.setEndTextElementListener(body -> m_roomStatus.setSubStatus(body));
        clean.setEndTextElementListener(body -> m_roomStatus.setCleanStatus(body));
        location.setEndTextElementListener(body -> m_roomStatus.setLocation(body));

        try {
            Xml.parse(s, root.getContentHandler());
            L.d("MCALL", "XML ROOM STATUS DONE");
        } catch (Exception e) {
            L.e(e);
            L.e("MCALL", "xml ROOM STATUS parse fail");
            return false;
        }

        return true;
    }

    @Override
    protected boolean receiveMinibarStatusMessage(ConnectionManager m_mgr, String s) {

        // Parsing is done entirely by MinibarStatusHandler as a plain SAX handler. The log
        // afterwards reads NApplication.MINIBAR_STATUS.
        MinibarStatusHandler statusHandler = new MinibarStatusHandler();
        try {
            Xml.parse(s, statusHandler);
            L.d("MCALL", "XML MINIBAR STATUS DONE");
            L.d("MCALL", NApplication.MINIBAR_STATUS.toString());
        } catch (Exception e) {
            L.e(e);
            L.e("MCALL", "xml MINIBAR STATUS parse fail");
            return false;
        }

        return true;
    }

    @Override
    protected boolean receiveRequestedHotel(ConnectionManager _conMgr, String s) {
        // The global hotel settings are replaced before parsing, so a failed parse leaves a partly
        // filled object. Staff, rooms and items are added in document order as their start tags
        // appear.
        NApplication.HOTEL_SETTINGS = new MSGRequestHotel();
        RootElement root = new RootElement("hoteldata");
        Element staffList = root.getChild("stafflist");
        Element staff = staffList.getChild("staff");
        Element rooms = root.getChild("rooms");
        Element room = rooms.getChild("room");
        Element items = root.getChild("items");
        Element item = items.getChild("item");

        staff.setStartElementListener(attributes -> {
            String id = attributes.getValue("id");
            String name = attributes.getValue("name");
            NApplication.HOTEL_SETTINGS.addStaff(id, name);
        });
        room.setStartElementListener(attributes -> {
            String number = attributes.getValue("number");
            NApplication.HOTEL_SETTINGS.addRoom(number);
        });
        item.setStartElementListener(attributes -> {
            String articleID = attributes.getValue("articleid");
            String article = attributes.getValue("name");
            NApplication.HOTEL_SETTINGS.addItem(articleID, article);
        });

        try {
            Xml.parse(s, root.getContentHandler());
            L.d("MCALL", "XML HOTELS DONE");
        } catch (Exception e) {
            L.e(e);
            L.e("MCALL", "xml hotels parse fail");
            return false;
        }

        return true;
    }

    @Override
    protected boolean receiveLaunchables(ConnectionManager manager, String xml) {

        // The same XML is parsed twice: first for launchables, then for remote configs.
        MSGLaunchables launchables = LaunchablesParsing.parse(xml);
        if(launchables == null){
            L.w("Launchables parsing failed. Further processing aborted.");
            return false;
        }

        // Ringtone checks start before the launchables reach the manager.
        preloadRingTones(launchables);
        L.i("Alarms received: " + launchables);
        manager.incomingRequestedLaunchables(launchables);

        manager.alarmsReceived();

        //Handle remote config
        List<RemoteConfigParsing.RawRemoteConfig> rawRemoteConfigs = RemoteConfigParsing.parse(xml);
        // A remote config parse failure returns false even though the launchables were already
        // delivered and alarmsReceived already ran.
        if(rawRemoteConfigs == null){
            L.w("Remote config parsing failed. Further processing aborted.");
            return false;
        }

        NApplication.CONTEXT.getRemoteConfigOwner().processRemoteConfigs(rawRemoteConfigs);
        return true;
    }

    /**
     * Starts preloading the ringtones of the received launchables.
     */
    private void preloadRingTones(MSGLaunchables launchables) {

        // Only launchables with a wav checksum are handled. For each one, the repeat count is
        // stored under "rep_" plus its number (for example "rep_12"), the checksum goes into the
        // base class map, and the local file at STORAGE_PATH plus number plus ".wav" is checked.
        SharedPreferences.Editor prefEditor = NApplication.getApplicationSharedPreferences().edit();

        for(MSGLaunchables.Launch launch: launchables.getAlarmList()){
            if (!TextUtils.isEmpty(launch.wavCheckSum)) {
                prefEditor.putInt("rep_" + launch.NUMBER, launch.wavRepeatCount);
                m_WavChecksum.put(launch.NUMBER, launch.wavCheckSum);
                checkFileChecksum(ConnectionManager.STORAGE_PATH + launch.NUMBER + ".wav", launch.NUMBER);
            }
        }

        // All repeat counts are written with one apply after the loop. requestFirstWav from the
        // base class is called afterwards.
        prefEditor.apply();
        requestFirstWav();
    }

    @Override
    protected boolean receiveUpdate(ConnectionManager _conMgr, String s) {

        // The parser needs the client ID together with the raw XML. A null result aborts before
        // the manager sees anything.
        RecordUpdate update = RecordUpdateParsing.parse(s, _conMgr.getClientID());
        if(update == null){
            L.w("Update parsing failed. Further processing aborted.");
            return false;
        }

        _conMgr.incomingRecordUpdate(update);
        return true;
    }

    @Override
    protected boolean receiveInfo(ConnectionManager _conMgr, String s) {
        // An info message becomes a type 2 record. At the end of the root element, only its
        // message text is passed to incomingResponse.
        RootElement root = new RootElement("info");
        Element ring = root.getChild("ring");
        Element msg = root.getChild("message");
        Element displayMsg = msg.getChild("textmsg1");
        Element subject = msg.getChild("subject");
        final MSGRecord rec = new MSGRecord();

        rec.setType(2);

        // The end listener runs after the child listeners, so the textmsg1 body is already set
        // when the message is forwarded.
        root.setEndElementListener(() -> _conMgr.incomingResponse(rec.getMessage()));
        ring.setStartElementListener(attributes -> {
            try {
                // A missing or non-numeric ring type is logged and skipped, and the rest of the
                // info is still processed.
                rec.setRingToneType(Integer.parseInt(attributes.getValue("type")));
            } catch (Exception e) {
                L.e(e);
            }
        });
        displayMsg.setEndTextElementListener(rec::setMessage);
        subject.setEndTextElementListener(rec::setTitle);

        try {
            Xml.parse(s, root.getContentHandler());
            L.d("MCALL", "XML INFO DONE");
        } catch (Exception e) {
            L.e(e);
            L.e("MCALL", "xml info parse fail");
            return false;
        }

        return true;
    }


    @Override
    protected boolean receiveAllRingtonesRequest(ConnectionManager _conMgr, String s) {
        // Each ringtone element names a file by its fid attribute. The method only schedules
        // requests for files that are neither packaged nor stored.
        RootElement root = new RootElement("ringtones");
        Element item = root.getChild("ringtone");

        item.setStartElementListener(attributes -> {
            final String fileId = attributes.getValue("fid");

            // Empty ids, ids found among packaged resources and ids containing ".caf" anywhere are
            // skipped, in that order.
            if(TextUtils.isEmpty(fileId)){
                L.w("Can not load ringtone with empty file id! " + s);
                return;
            }

            if(FileUtils.getRingtoneFromResources(_conMgr.getContext(), fileId) != null){
                L.i("Ignoring ringtone file " + fileId + ": Is a packaged resource.");
                return;
            }

            if(fileId.contains(".caf")){
                L.i("Ignoring ringtone file " + fileId + ": Is .caf format.");
                return;
            }

            File ringtoneFile = FileUtils.findRingtoneFile(fileId);
            // A file is requested when no stored file is found or the file is missing. For
            // example, fid "bell.mp3" with no local file is requested about 1000 ms later on the
            // main thread, and each missing file gets its own delayed request.
            if(ringtoneFile == null || !ringtoneFile.exists()){
                L.i("Scheduled requesting of ringtone file " + fileId + " in 1 second.");
                mMainThreadHandler.postDelayed(() -> requestRingtone(fileId), 1000);
            }

        });

        try {
            Xml.parse(s, root.getContentHandler());
            L.d("PARSING GetAllRingTones XML finished!");
        } catch (Exception e) {
            L.e(e);
            L.e("PARSING GetAllRingTones XML FAILED!");
            return false;
        }

        return true;
    }

    @Override
    protected boolean receiveLocWiFis(ConnectionManager m_mgr, final String s) {
        // Each wifi element adds one model built from its ssid and mac attributes, in document
        // order.
        final ArrayList<LocWiFiModel> locWiFis = new ArrayList<>();
        RootElement root = new RootElement("loc_wifi_list");
        Element item = root.getChild("wifi");

        root.setEndElementListener(() -> {});
        item.setStartElementListener(attributes -> {
            String id = attributes.getValue("ssid");
            String mac = attributes.getValue("mac");

            locWiFis.add(new LocWiFiModel(id, mac));
        });

        try {
            Xml.parse(s, root.getContentHandler());
            L.d("MCALL", "PARSING loc_wifi_list XML finished!");
        } catch (Exception e) {
            L.e(e);
            L.e("MCALL", "PARSING loc_wifi_list XML FAILED!");
            return false;
        }

        return true;
    }

    @Override
    protected boolean receiveLocPriorities(ConnectionManager m_mgr, final String s) {
        // Each prio element maps its index to its name.
        final HashMap<Integer, String> prios = new HashMap<>();
        RootElement root = new RootElement("loc_priorities");
        Element item = root.getChild("prio");

        root.setEndElementListener(() -> {});
        item.setStartElementListener(attributes -> {
            int prioIndex;
            String prioName;

            try {
                // A missing or non-numeric index becomes -1. Since the map keeps one name per key,
                // a later prio with the same index, including two bad ones at -1, replaces the
                // earlier name.
                prioIndex = Integer.parseInt(attributes.getValue("index"));
            } catch (Exception e) {
                L.e(e);
                prioIndex = -1;
            }

            prioName = attributes.getValue("name");

            prios.put(prioIndex, prioName);
        });

        try {
            Xml.parse(s, root.getContentHandler());
            L.d("MCALL", "PARSING loc_priorities XML finished!");
        } catch (Exception e) {
            L.e(e);
            L.e("MCALL", "PARSING loc_priorities XML FAILED!");
            return false;
        }

        return true;
    }

    @Override
    protected boolean receivePresenceStatusTypes(ConnectionManager m_mgr, final String xml) {
        // Presence status types are parsed by their own parser and handed to the presence owner. A
        // null result is logged with the raw XML.
        ArrayList<PresenceStatusTypeModel> statusTypes = PresenceStatusTypesParsing.parse(xml);
        if(statusTypes == null){
            L.e("Parsing FAILED. Further processing aborted. Raw data: " + xml);
            return false;
        }
        NApplication.CONTEXT.getPresenceOwner().onStatusTypesDataReceived(statusTypes);

        return true;
    }

    @Override
    protected boolean receivePresencePersonStatuses(ConnectionManager m_mgr, String xml) {
        // The same pattern applies to per-person presence statuses, which go to the presence
        // owner's status callback.
        PresencePersonStatuses statuses = PresencePersonStatusesParsing.parse(xml);
        if(statuses == null){
            L.e("Parsing FAILED. Further processing aborted. Raw data: " + xml);
            return false;
        }

        NApplication.CONTEXT.getPresenceOwner().onStatusDataReceived(statuses);
        return true;
    }

    /**
     * checks if the task exists in the current taskID list
     *
     * @param taskIDs list of taskIDs
     * @param taskID  taskID to check
     * @return true if task exists in the tasklist
     */
    private boolean doesTaskExistInIdList(ArrayList<String> taskIDs, String taskID) {
        // Linear, case-insensitive scan of the list. taskID must not be null, since
        // equalsIgnoreCase is called on it; an empty list returns false.
        boolean returnValue = false;
        for (int taskPos = 0; taskPos < taskIDs.size(); taskPos++) {
            if (taskID.equalsIgnoreCase(taskIDs.get(taskPos))) {
                returnValue = true;
                break;
            }
        }
        return returnValue;
    }

    @Override
    protected boolean receiveOpenTaskList(ConnectionManager _conMgr, String s) {
        // Tasks are parsed into one reusable MSGRecord slot. Each task is merged into the stored
        // records or added to them, and the stored list is then reconciled against the IDs
        // received.
        NApplication mApplication = (NApplication) NApplication.CONTEXT.getApplicationContext();
        SharedPreferences mSharedPref = NApplication.getApplicationSharedPreferences();

        final ArrayList<String> mOpenTaskIDs = new ArrayList<>();
        final ArrayList<String> mClosedTaskIDs = new ArrayList<>();
        // A one-element array lets the anonymous listeners swap in a fresh record after each task
        // while sharing the same reference.
        final MSGRecord[] record = {new MSGRecord()};
        RootElement root = new RootElement("opentasklist");
        Element task = root.getChild("task");
        Element property = task.getChild("properties").getChild("property");
        Element historyitem = task.getChild("history").getChild("historyitem");
        final FileSerialized recordsData = mApplication.getRecordsData();
        // The check happens before any listener is installed. Without stored records, nothing is
        // parsed and false is returned.
        if (recordsData == null) {
            L.e("No recordsData loaded. Can not process update " + s);
            return false;
        }

        // The root listener clears the ID lists at the start. At the end, after every task's end
        // listener has run, it updates the status of every stored task of the requested kind.
        final ElementListener openTasksListener = new ElementListener() {
            @Override
            public void end() {

                // The update depends on whether open (1) or closed (0) tasks are requested
                final int openStatus = mSharedPref.getInt("openTaskStatus", 1);

                //End with update of all task items because of an open tasks list update!
                Vector<MSGRecord> respMsg = recordsData.getOpenClosedTaskList(openStatus);

                // Tasks missing in the received list are marked invalid (3)
                for (int takstListPos = 0; takstListPos < respMsg.size(); takstListPos++) {

                    // For example, with openStatus 1, stored open tasks A and B, and a received
                    // list holding only A, A is set to 1 and B to 3. Any other openStatus value
                    // leaves statuses unchanged.
                    final MSGRecord openTask = respMsg.get(takstListPos);
                    if (openStatus == 0) {
                        if (doesTaskExistInIdList(mClosedTaskIDs, openTask.getJobId())) {
                            recordsData.getOpenTaskByJobID(openTask.getJobId()).setOpenTaskStatus(0);
                        } else {
                            recordsData.getOpenTaskByJobID(openTask.getJobId()).setOpenTaskStatus(3);
                        }
                    } else if (openStatus == 1) {
                        if (doesTaskExistInIdList(mOpenTaskIDs, openTask.getJobId())) {
                            recordsData.getOpenTaskByJobID(openTask.getJobId()).setOpenTaskStatus(1);
                        } else {
                            recordsData.getOpenTaskByJobID(openTask.getJobId()).setOpenTaskStatus(3);
                        }
                    }
                }

                // Saving happens once after reconciling, then two broadcasts inside the app
                // package refresh the task list and the pager.
                mApplication.saveFiles();

                //Send broadcast to update the open task list
                Intent updateOpenTaskList = new Intent("ACTION_UPDATE_OPEN_TASK_LIST");
                updateOpenTaskList.setPackage(NApplication.CONTEXT.getPackageName());
                NApplication.CONTEXT.sendBroadcast(updateOpenTaskList);

                //Send broadcast to notify the pager adapter of changed data
                Intent notifyPagerAdapterDataChanged = new Intent("at.newvoice.mobicall.INTENT_ACTION_NOTIFY_PAGER_ADAPTER_DATA_CHANGED");
                notifyPagerAdapterDataChanged.setPackage(NApplication.CONTEXT.getPackageName());
                NApplication.CONTEXT.sendBroadcast(notifyPagerAdapterDataChanged);
            }

            @Override
            public void start(Attributes attributes) {
                mOpenTaskIDs.clear();
                mClosedTaskIDs.clear();
            }
        };

        // These fields belong to the listener instance, so they live across all tasks of one list.
        // A number that fails to parse keeps the previous task's value, or 0 for the first task.
        final ElementListener openTaskListener = new ElementListener() {

            long timeStamp = 0;
            long closedTimeStamp = 0;
            int priority = 0;
            String subject = "";
            String description = "";
            String alertReference = "";
            int status = 0;
            int substatus = 0;
            String taskId = "";
            String color = "";

            @Override
            public void start(Attributes attributes) {
                subject = attributes.getValue("subject");
                description = attributes.getValue("description");
                alertReference = attributes.getValue("alertRef");
                taskId = attributes.getValue("taskid");
                color = attributes.getValue("color");

                record[0].setTitle(subject);
                record[0].setMessage(description);
                record[0].setId(alertReference);
                record[0].setTaskID(taskId);
                record[0].setBackgroundColor(color);

                // collect attributes to make them persistent
                try {
                    // The server sends seconds; multiplying by 1000 gives milliseconds, for
                    // example 1700000000 becomes 1700000000000.
                    timeStamp = Long.parseLong(attributes.getValue("timestamp")) * 1000;
                } catch (Exception e) {
                    L.e(e);
                }

                // set the timestamp to the item
                record[0].setTimeStamp(timeStamp);

                // collect the closedtimestamp to make it persistent
                try {
                    closedTimeStamp = Long.parseLong(attributes.getValue("closedtimestamp")) * 1000;
                } catch (Exception e) {
                    L.e(e);
                }

                // set the closedtimestamp to the item
                record[0].setClosedTimeStamp(closedTimeStamp);

                // collect priority
                try {
                    priority = Integer.parseInt(attributes.getValue("priority"));
                } catch (Exception e) {
                    L.e(e);
                }

                // set priority to the open task
                record[0].setPriority(priority);

                // collect status
                try {
                    status = Integer.parseInt(attributes.getValue("status"));
                } catch (Exception e) {
                    L.e(e);
                }

                // set status to the open task
                record[0].setOpenTaskStatus(status);


                // collect sub status
                try {
                    substatus = Integer.parseInt(attributes.getValue("substatus"));
                } catch (Exception e) {
                    L.e(e);
                }

                // set sub status to the open task
                record[0].setOpenTaskSubStatus(substatus);

                // Title, date and message are added as synthetic properties with indexes -3, -2
                // and -1. Received properties keep the indexes sent by the server.
                record[0].addOpenTaskListProperty(new OpenTaskPropertiesModel(
                        _conMgr.getContext().getString(R.string.open_task_item_title),
                        subject, -3));

                record[0].addOpenTaskListProperty(new OpenTaskPropertiesModel(
                        _conMgr.getContext().getString(R.string.detail_response_dialog_date),
                        StringUtils.createDateTimeString(_conMgr.getContext(), timeStamp), -2));

                record[0].addOpenTaskListProperty(new OpenTaskPropertiesModel(
                        _conMgr.getContext().getString(R.string.detail_response_dialog_message),
                        description, -1));

            }

            @Override
            public void end() {

                // At the end tag all child properties and histories are in place. The record is
                // finished as a type 5 open-task item with status type RE and localized yes/no
                // labels.
                record[0].setOpenTaskListItem(true);
                record[0].setType(5);
                record[0].setStatusType("RE");

                record[0].setMenuYes(NApplication.CONTEXT.getResources().getString(R.string.alarmortask_yes));
                record[0].setMenuNo(NApplication.CONTEXT.getResources().getString(R.string.alarmortask_no));

                // The status 3 response takes the task's own timestamp rather than the receive
                // time.
                MSGResponse resp = new MSGResponse();
                resp.RESPONSE_STATUS = 3;
                resp.RESPONSE_TIME = timeStamp;
                resp.DELIVERED = true;

                record[0].addResponseMSG(resp);

                // Only status 0 and 1 are collected for the reconciliation at the end of the list.
                // Other statuses are in neither list and mark matching stored tasks as 3.
                if (record[0].getOpenTaskStatus() == 0) {
                    mClosedTaskIDs.add(record[0].getJobId());
                } else if (record[0].getOpenTaskStatus() == 1) {
                    mOpenTaskIDs.add(record[0].getJobId());
                }

                // Important: Never replace a single entry but MERGE it with all it's histories!
                final MSGRecord existingTask = recordsData.getOpenTaskByJobID(record[0].getJobId());
                // An existing task is merged, not replaced. It takes the received status and sub
                // status and gains only the histories that recordsData accepts as new.
                if (existingTask != null) {

                    // Take over the status and sub status of the received entry
                    existingTask.setOpenTaskSubStatus(record[0].getOpenTaskSubStatus());
                    existingTask.setOpenTaskStatus(record[0].getOpenTaskStatus());

                    for (int histPos = 0; histPos < record[0].getOpenTaskListHistories().size(); histPos++) {

                        if (recordsData.shouldNewOpenTaskHistoryBeAdded(existingTask, record[0].getOpenTaskListHistories().get(histPos))) {

                            for (MSGResponse historyMsg : existingTask.getResponseMessages()) {
                                // Only the current person's O and R responses can be replaced. A
                                // response of that kind whose type matches the new history's
                                // status type is removed before the new response is added.
                                if ((!historyMsg.RESPONSE_STATUS_TYPE.equals("O") && !historyMsg.RESPONSE_STATUS_TYPE.equals("R"))) {
                                    continue;
                                }

                                if (historyMsg.RESPONSE_ACTOR.contains(Utils.getCurrentPersonName()) &&
                                        RecordUtils.getStatusTypeFromOpenTaskStatus(record[0].getOpenTaskListHistories().get(histPos).getSubstatus()).equals
                                                (historyMsg.RESPONSE_STATUS_TYPE)) {
                                    existingTask.getResponseMessages().remove(historyMsg);
                                }
                            }
                            // Each accepted history is turned into a delivered response with the
                            // history's status type, time, subject, message and actor, and is also
                            // stored as a history.
                            MSGResponse resps = new MSGResponse();
                            resps.RESPONSE_STATUS_TYPE = RecordUtils.getStatusTypeFromOpenTaskStatus(record[0].getOpenTaskListHistories().get(histPos).getSubstatus());
                            resps.RESPONSE_TIME = record[0].getOpenTaskListHistories().get(histPos).getTimestamp();
                            resps.RESPONSE_SUBJECT = record[0].getOpenTaskListHistories().get(histPos).getSubject();
                            resps.RESPONSE_MSG = record[0].getOpenTaskListHistories().get(histPos).getMessage();
                            resps.DELIVERED = true;
                            resps.RESPONSE_ACTOR = record[0].getOpenTaskListHistories().get(histPos).getActor();
                            existingTask.addResponseMSG(resps);


                            existingTask.addOpenTaskListHistory(record[0].getOpenTaskListHistories().get(histPos));
                        }
                    }
                    recordsData.updateOpenTask(existingTask);
                }
                // A new task: Add it
                else {

                    // A new task whose sub status maps to "C" gets an extra history at position 0
                    // with empty texts, dated with the closed timestamp. The loop below then turns
                    // it into a response like the others.
                    if (RecordUtils.getStatusTypeFromOpenTaskStatus(record[0].getOpenTaskSubStatus()).equalsIgnoreCase("C"))
                        record[0].getOpenTaskListHistories().add(0, new OpenTaskHistoryModel("", "", "", record[0].getOpenTaskSubStatus(), record[0].getClosedTimeStamp()));

                    for (int histPos = 0; histPos < record[0].getOpenTaskListHistories().size(); histPos++) {

                        MSGResponse resp2 = new MSGResponse();
                        resp2.RESPONSE_STATUS_TYPE = RecordUtils.getStatusTypeFromOpenTaskStatus(record[0].getOpenTaskListHistories().get(histPos).getSubstatus());
                        resp2.RESPONSE_TIME = record[0].getOpenTaskListHistories().get(histPos).getTimestamp();
                        resp2.RESPONSE_SUBJECT = record[0].getOpenTaskListHistories().get(histPos).getSubject();
                        resp2.RESPONSE_MSG = record[0].getOpenTaskListHistories().get(histPos).getMessage();
                        resp2.DELIVERED = true;
                        resp2.RESPONSE_ACTOR = record[0].getOpenTaskListHistories().get(histPos).getActor();

                        record[0].addResponseMSG(resp2);

                    }

                    // The new task is stored and saved right away. An existing task is only passed
                    // to updateOpenTask, and the root end listener saves later.
                    recordsData.addOpenTask(record[0]);
                    mApplication.saveFiles();
                }

                // Debug
                final Vector histories = record[0].getOpenTaskListHistories();
                L.d("Open Task received: " + record[0].getTitle() + " with history " + histories.size() + " entries: ");
                for (Object history : record[0].getOpenTaskListHistories()) {
                    L.d(" - " + ((OpenTaskHistoryModel) history).toString());
                }

                // A fresh record is needed because the next task's listeners write into record[0].
                // Without this, properties and histories would pile up on one object.
                record[0] = new MSGRecord();
            }
        };

        ElementListener historyItemListener = new ElementListener() {

            @Override
            public void end() {
            }

            @Override
            public void start(Attributes attributes) {
                // Unlike the task fields, these start at 0 for every history item, so a failed
                // parse gives 0 rather than a previous value.
                int substatus = 0;
                long timestamp = 0;

                String subject = attributes.getValue("subject");
                String message = attributes.getValue("message");
                String actor = attributes.getValue("actor");

                // parse the state of the history item
                try {
                    substatus = Integer.parseInt(attributes.getValue("substatus"));
                } catch (Exception e) {
                    L.e(e);
                }

                try {
                    timestamp = Long.parseLong(attributes.getValue("timestamp")) * 1000;
                } catch (Exception e) {
                    L.e(e);
                }

                // The history is added only while the record under construction has no response of
                // type O.
                if (!record[0].doesResponseExist("O"))
                    record[0].addOpenTaskListHistory(new OpenTaskHistoryModel(subject, message, actor, substatus, timestamp));
            }
        };

        ElementListener propertyListener = new ElementListener() {

            @Override
            public void end() {
            }

            @Override
            public void start(Attributes attributes) {
                String pName = "";
                String value = "";
                int index = 0;

                pName = attributes.getValue("pname");
                value = attributes.getValue("value");

                // A missing or non-numeric index gives the property index 0.
                try {
                    index = Integer.parseInt(attributes.getValue("index"));
                } catch (Exception e) {
                    L.e(e);
                }

                record[0].addOpenTaskListProperty(new OpenTaskPropertiesModel(pName, value, index));
            }
        };


        // The root and task elements need both start and end callbacks. Property and history items
        // only need their start tag, since everything they carry is in attributes.
        root.setElementListener(openTasksListener);
        task.setElementListener(openTaskListener);
        property.setStartElementListener(propertyListener);
        historyitem.setStartElementListener(historyItemListener);

        try {
            Xml.parse(s, root.getContentHandler());
            L.d("MCALL", "PARSING opentasklist XML finished!");
        } catch (Exception e) {
            L.e(e);
            L.e("MCALL", "PARSING opentasklist XML FAILED!");
            return false;
        }

        return true;
    }

    @Override
    protected boolean receiveRemoteConfigJSON(ConnectionManager m_mgr, final String s) {
        // The JSON text is passed on unparsed, and its owner's result is returned.
        return NApplication.CONTEXT.getRemoteConfigOwner().processRemoteConfigJson(s);
    }

    //-----------------------incoming messages---------------------------------------------
    @Override
    protected boolean receiveAlarm(ConnectionManager _conMgr, String s, boolean isMasterConnection) {

        // The parser gets the master flag, so the record is built with the matching server's
        // settings in mind.
        MSGRecord record = AlarmXmlParsing.parse(s, isMasterConnection);
        if(record == null){
            L.e("Parsing FAILED. Further processing aborted. Raw data: " + s);
            return false;
        }

        // The client ringtone is checked and possibly requested before the alarm is handed on.
        loadRingtoneIfNecessary(_conMgr, record.getClientRingtone());

        _conMgr.incomingAlarmOrTask(record);
        return true;
    }

    @Override
    protected boolean receiveAlarmPositionUpdate(ConnectionManager _conMgr, String xml, boolean isMasterConnection) {

        // Position updates for alarms are parsed separately and handed to the manager.
        MSGPositionUpdate update = PositionUpdateXmlParsing.parse(xml, isMasterConnection);
        if(update == null){
            L.e("Parsing of position update FAILED. Raw data: " + xml);
            return false;
        }

        _conMgr.incomingPositionUpdate(update);
        return true;
    }

    /**
     * Requests a ringtone file immediately, without the one-second delay used for the ringtone
     * list. Empty ids, ids containing ".caf" and packaged resources are skipped, and an id whose
     * file already exists in STORAGE_PATH is not requested.
     */
    private void loadRingtoneIfNecessary(ConnectionManager _conMgr, String fileId){
        if(TextUtils.isEmpty(fileId)){
            return;
        }

        if(fileId.contains(".caf")){
            return;
        }

        if(FileUtils.getRingtoneFromResources(_conMgr.getContext(), fileId) != null){
            return;
        }

        String storageFile = ConnectionManager.STORAGE_PATH + fileId;
        if(!new File(storageFile).exists()){
            requestRingtone(fileId);
        }
        else{
            L.w("Not requesting ringtone: Can not create storage file.");
        }
    }

    @Override
    protected void receiveKnownBeaconListFilePayload(final String s, final FileDownloadMetaData upload) {
        // The payload string and its modification time from the download metadata are passed on.
        NApplication.CONTEXT.getBeaconListOwner().onNewBeaconListReceived(s, upload.timeModified);
    }

    @Override
    protected boolean receiveTask(final ConnectionManager _conMgr, String s, final boolean isMasterConnection) {
        // A task becomes a type 3 record with status type RE. It is filled by the listeners below
        // and published only at the end of the task root.
        final MSGRecord msgRecord = new MSGRecord();
        msgRecord.setType(3);
        msgRecord.setStatusType("RE");
        RootElement root = new RootElement("task");
        Element mobicall = root.getChild("mobicall");
        Element ring = root.getChild("ring");
        Element file = root.getChild("file");
        Element confirmation = root.getChild("confirmation");
        Element menu = root.getChild("menu");
        Element msg = root.getChild("message");
        Element subject = msg.getChild("subject");
        Element displayMsg = msg.getChild("displaymsg1");
        Element textMsg = msg.getChild("textmsg");
        Element attachements = root.getChild("attachements");
        Element attachement = attachements.getChild("attachement");
        Element nvrAttachement = attachements.getChild("nvr");
        Element callback = root.getChild("callback");
        Element location = root.getChild("location");
        Element locname = location.getChild("locname");
        Element longitude = location.getChild("longitude");
        Element latitude = location.getChild("latitude");


        root.setElementListener(new ElementListener() {

            @Override
            public void end() {
                // The status 3 response is stamped with the current time plus the absolute value
                // of the server's time offset. For example, an offset of -2000 still adds 2000 ms.
                // The master or supervisor settings are chosen by the connection.
                MSGResponse resp = new MSGResponse();
                resp.RESPONSE_STATUS = 3;
                if (isMasterConnection)
                    resp.RESPONSE_TIME = System.currentTimeMillis() + Math.abs(MobiService.MASTER_SERVER_SETTINGS.getTimeOffset());
                else
                    resp.RESPONSE_TIME = System.currentTimeMillis() + Math.abs(MobiService.SUPERVISOR_SERVER_SETTINGS.getTimeOffset());
                resp.DELIVERED = true;

                msgRecord.addResponseMSG(resp);

                // publish the task
                _conMgr.incomingAlarmOrTask(msgRecord);
                L.i("MCALL", "TASK RECEIVED");
            }

            @Override
            public void start(Attributes attributes) {
                String ref = attributes.getValue("ref");
                String validPeriod = attributes.getValue("vp");

                // A non-empty ref becomes the ID, and its hex-encoded timestamp is used when it
                // can be read. Without a ref, the ID is "-1" and the timestamp is now.
                if ((ref != null) && (ref.length() > 0)) {
                    msgRecord.setId(ref);
                    Long timestamp = XmlUtil.readHexTimeStamp(ref);
                    if (timestamp != null) {
                        msgRecord.setTimeStamp(timestamp);
                    }
                } else {

                    msgRecord.setId("-1");

                    msgRecord.setTimeStamp(System.currentTimeMillis());
                }

                // vp is in seconds. For example, vp="300" gives now plus 300000 ms, vp="0" or a
                // negative value gives now plus 60000 ms, and a missing vp also gives 60000 ms. A
                // non-numeric vp is not caught here, so it fails the whole parse.
                if (validPeriod != null && validPeriod.length() > 0) {
                    long validPeriodLong = Long.parseLong(validPeriod) * 1000;
                    if (validPeriodLong <= 0) {
                        validPeriodLong = 60 * 1000; // 1 min default
                    }
                    msgRecord.setValidEndTimeStamp(System.currentTimeMillis() + validPeriodLong);
                } else {
                    msgRecord.setValidEndTimeStamp(System.currentTimeMillis() + 60 * 1000); // 1 min default
                }

                String taskId = attributes.getValue("taskid");
                if (taskId != null && taskId.length() > 0) {
                    msgRecord.setTaskID(taskId);
                }

                String prioText = attributes.getValue("prio");
                // A missing or bad priority is logged, and the record keeps its default.
                try {
                    int prio = Integer.parseInt(prioText);
                    msgRecord.setPriority(prio);
                } catch (Exception e) {
                    L.e(e);
                }

                String escalationCounterString = attributes.getValue("escalationCounter");
                try {
                    int escalationCounter = Integer.parseInt(escalationCounterString);
                    // Only counters of 0 or more are stored; -1 or less leaves the record's
                    // default.
                    if (escalationCounter > -1) {
                        msgRecord.setEscalationCounter(escalationCounter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String color = attributes.getValue("color");
                if (color != null && color.length() > 0) {
                    msgRecord.setBackgroundColor(color);
                }
            }
        });
        // The mobicall start tag comes after the root start tag. A readable postedTimestamp
        // therefore overrides the timestamp taken from ref and adds a status 6 response at that
        // time.
        mobicall.setStartElementListener(attributes -> {
            String serverName = attributes.getValue("servername");
            String dbEntry = attributes.getValue("dbentry");
            String dbEntryEscal = attributes.getValue("dbentryEscal");

            if ((serverName != null) && (serverName.length() > 0)) {
                msgRecord.setServerName(serverName);
            }

            if ((dbEntry != null) && (dbEntry.length() > 0)) {
                msgRecord.setDbEntry(dbEntry);
            }

            if ((dbEntryEscal != null) && (dbEntryEscal.length() > 0)) {
                msgRecord.setDbEntryEscal(dbEntryEscal);
            }

            Long timestamp = XmlUtil.readHexTimeStamp(attributes.getValue("postedTimestamp"));
            if (timestamp != null) {
                msgRecord.setTimeStamp(timestamp);
                MSGResponse resp = new MSGResponse();
                resp.RESPONSE_STATUS = 6;
                resp.RESPONSE_TIME = msgRecord.getTimeStamp();
                resp.DELIVERED = true;
                msgRecord.addResponseMSG(resp);
            }
        });
        // Each ring attribute is optional and parsed on its own. A bad value is logged and only
        // that setting is skipped.
        ring.setStartElementListener(attributes -> {
            String ringToneType = attributes.getValue("type");
            if (ringToneType != null && ringToneType.length() > 0) {
                try {
                    msgRecord.setRingToneType(Integer.parseInt(ringToneType));
                } catch (Exception e) {
                    L.e(e);
                }
            }
            String rings = attributes.getValue("rings");
            if (rings != null && rings.length() > 0) {
                try {
                    msgRecord.setRings(Integer.parseInt(rings));
                } catch (Exception e) {
                    L.e(e);
                }
            }
            String sClientRingtone = attributes.getValue("ringtone");
            if (sClientRingtone != null && sClientRingtone.length() > 0) {
                msgRecord.setClientRingtone(sClientRingtone);
            }
            String sClientRingtoneDuration = attributes.getValue("ringtoneDuration");
            if (!TextUtils.isEmpty(sClientRingtoneDuration)) {
                try {
                    int iClientRingtoneDuration = Integer.parseInt(sClientRingtoneDuration);
                    msgRecord.setRingtoneDuration(iClientRingtoneDuration);
                    msgRecord.setIsRingtoneDurationSet(true);
                } catch (Exception e) {
                    L.e(e);
                }
            }
            String sClientVibrationDuration = attributes.getValue("vibrationDuration");
            if (!TextUtils.isEmpty(sClientVibrationDuration)) {
                try {
                    msgRecord.setVibrationDuration(Integer.parseInt(sClientVibrationDuration));
                    msgRecord.setIsVibrationDurationSet(true);
                } catch (Exception e) {
                    L.e(e);
                }
            }

            String sVibrationActive = attributes.getValue("vibrationActive");
            if (!TextUtils.isEmpty(sVibrationActive)) {
                try {
                    msgRecord.setVibrationActive(Integer.parseInt(sVibrationActive));
                } catch (Exception e) {
                    L.e(e);
                }
            }


            String volume = attributes.getValue("volume");
            if (volume != null && volume.length() > 0) {

                try {
                    // Setting a volume also enables the volume setting. A bad number leaves both
                    // untouched.
                    int nVolume = Integer.parseInt(volume);

                    msgRecord.setVolume(nVolume);
                    msgRecord.setVolumeSettingEnabled(true);

                } catch (Exception e) {
                    L.e(e);
                }
            }

            String overrideMute = attributes.getValue("overrideMute");
            if (overrideMute != null && overrideMute.length() > 0) {
                try {
                    int nOverride = Integer.parseInt(overrideMute);
                    // Only the value 1 turns mute override on. Other numbers leave it as it is.
                    if (nOverride == 1) {
                        msgRecord.setOverrideMute(true);
                    }
                } catch (Exception e) {
                    L.e(e);
                }

            }

            L.d("DEBUG", "Rings:" + rings + " Type:" + ringToneType);
        });
        // The file element's source and Error attributes are only logged.
        file.setStartElementListener(attributes -> {
            String source = attributes.getValue("source");
            String error = attributes.getValue("Error");
            L.d("DEBUG", "source:" + source + " sourceError:" + error);
        });
        // Confirmation type and show-after delay are parsed independently. Each bad value is
        // logged and skipped.
        confirmation.setStartElementListener(attributes -> {
            String confirmationType = attributes.getValue("type");
            String confirmationShowAfter = attributes.getValue("showafter");
            L.d("DEBUG", "confirmationType:" + confirmationType + " sourceError:" + confirmationShowAfter);
            if (confirmationType != null && confirmationType.length() > 0) {
                try {
                    msgRecord.setConfirmationType(Integer.parseInt(confirmationType));
                } catch (Exception e) {
                    L.e(e);
                }
            }

            if (confirmationShowAfter != null && confirmationShowAfter.length() > 0) {
                try {
                    msgRecord.setConfirmationShowAfter(Integer.parseInt(confirmationShowAfter));
                } catch (Exception e) {
                    L.e(e);
                }
            }
        });
        // An absent or empty label sets that menu entry to null. Otherwise the label is resolved
        // against its default string and resource. With the HBA special features on, accept and
        // yes use R.string.read as their resource.
        menu.setStartElementListener(attributes -> {
            String titleAccept = attributes.getValue("accept");
            String titleCancel = attributes.getValue("cancel");
            String titleYes = attributes.getValue("yes");
            String titleNo = attributes.getValue("no");

            if ((titleAccept != null) && (titleAccept.length() > 0)) {
                if (Utils.areSpecialHBAFeaturesEnabled()) {
                    msgRecord.setMenuAccept(DefaultStrings.getCorrectResource(titleAccept, DefaultStrings.DEFAULT_STRING_ACCEPT, R.string.read));
                } else {
                    msgRecord.setMenuAccept(DefaultStrings.getCorrectResource(titleAccept, DefaultStrings.DEFAULT_STRING_ACCEPT, R.string.alarmortask_accept));
                }
            } else msgRecord.setMenuAccept(null);

            if ((titleCancel != null) && (titleCancel.length() > 0)) {
                msgRecord.setMenuCancel(DefaultStrings.getCorrectResource(titleCancel, DefaultStrings.DEFAULT_STRING_CANCEL, R.string.alarmortask_cancel));
            } else msgRecord.setMenuCancel(null);

            if ((titleYes != null) && (titleYes.length() > 0)) {
                if (Utils.areSpecialHBAFeaturesEnabled()) {
                    msgRecord.setMenuYes(DefaultStrings.getCorrectResource(titleYes, DefaultStrings.DEFAULT_STRING_YES, R.string.read));
                } else {
                    msgRecord.setMenuYes(DefaultStrings.getCorrectResource(titleYes, DefaultStrings.DEFAULT_STRING_YES, R.string.alarmortask_yes));
                }
            } else msgRecord.setMenuYes(null);

            if ((titleNo != null) && (titleNo.length() > 0)) {
                msgRecord.setMenuNo(DefaultStrings.getCorrectResource(titleNo, DefaultStrings.DEFAULT_STRING_NO, R.string.alarmortask_no));
            } else msgRecord.setMenuNo(null);
        });
        // The subject body is taken as it is, even when empty.
        subject.setEndTextElementListener(msgRecord::setTitle);
        // Empty bodies are ignored, so the record keeps whatever it had before.
        displayMsg.setEndTextElementListener(body -> {
            if ((body != null) && (body.length() > 0)) {
                msgRecord.setMessageShort(body);
            }
        });
        textMsg.setEndTextElementListener(body -> {
            if ((body != null) && (body.length() > 0)) {
                msgRecord.setMessage(body);
            }
        });
        // Only bodies containing "http" become attachments. A body also containing ".png", ".jpg",
        // ".bmp", ".img" or ".gif" anywhere becomes type 102, and any other becomes 101.
        attachement.setEndTextElementListener(body -> {
            if ((body != null) && (body.length() > 0)
                    && body.contains("http")) {
                if (body.contains(".jpg") || body.contains(".png")
                        || body.contains(".bmp")
                        || body.contains(".img") || body.contains(".gif")) {

                    Attachment attach = new Attachment();
                    attach.type = 102;
                    attach.link = body;
                    msgRecord.addAttachment(attach);
                } else {
                    Attachment attach = new Attachment();
                    attach.type = 101;
                    attach.link = body;
                    msgRecord.addAttachment(attach);
                }
            }
        });
        // An nvr entry starts as type 102 and becomes 104 when a duration or interval is given. A
        // non-numeric value throws and fails the whole task parse.
        nvrAttachement.setTextElementListener(new TextElementListener() {
            private Attachment attach;

            @Override
            public void start(Attributes attributes) {

                attach = new Attachment();
                attach.type = 102;
                attach.fileId = attributes.getValue("fileId");

                String duration = attributes.getValue("duration");
                String interval = attributes.getValue("interval");

                if (!TextUtils.isEmpty(duration)) {
                    attach.duration = Integer.parseInt(duration);
                    attach.type = 104;
                }
                if (!TextUtils.isEmpty(interval)) {
                    attach.interval = Float.parseFloat(interval);
                    attach.type = 104;
                }
            }

            @Override
            public void end(String body) {
                // The body becomes the link, and a non-empty fileId is appended as a query. For
                // example, body "B" with fileId "7" gives "B?FILEID=7".
                attach.link = body;
                if (attach.fileId != null && attach.fileId.length() > 0) {
                    attach.link += "?FILEID=" + attach.fileId;
                }
                msgRecord.addAttachment(attach);
            }
        });
        callback.setStartElementListener(attributes -> {
            String n = attributes.getValue("number");
            String t = attributes.getValue("type");

            // The callback type is kept only when it is exactly three characters long; the number
            // only when it is non-empty.
            if ((t != null) && (t.length() == 3)) {
                msgRecord.setCallbackType(t);
            }
            if ((n != null) && (n.length() > 0)) {
                msgRecord.setCallbackNumber(n);
            }
        });
        // Location name and coordinates are taken as raw body strings.
        locname.setEndTextElementListener(msgRecord::setLocation);
        latitude.setEndTextElementListener(msgRecord::setLatitude);
        longitude.setEndTextElementListener(msgRecord::setLongitude);
        try {
            Xml.parse(s, root.getContentHandler());
            L.d("MCALL", "XML ALARM DONE");
        } catch (Exception e) {
            L.e("MCALL", "xml alarm parse fail", e);
            return false;
        }
        return true;
    }

    @Override
    protected boolean receiveLogin(ConnectionManager _conMgr, String s, final boolean isMasterConnection) {
        // The login reply is collected into one response object. Acting on it waits for the root
        // end tag, when status, message and server data are all known.
        RootElement root = new RootElement("connection");
        Element ring = root.getChild("ring");
        Element status = root.getChild("status");
        Element msg = root.getChild("message");
        Element displayMsg = msg.getChild("textmsg1");
        Element mobicall = root.getChild("mobicall");
        Element config = root.getChild("config");
        Element person = root.getChild("person");
        final MSGLoginResponse response = new MSGLoginResponse();
        response.setIsMaster(isMasterConnection);

        root.setEndElementListener(() -> {
            // Any status other than 1 means refusal. The manager is told, and no data is
            // requested.
            if (response.getStatus() != 1) {// client refused
                L.e("MCALL", "CLIENT HAS BEEN REFUSED! ("+(isMasterConnection ? "Master" : "Supervisor")+") " + response.getMessage());
                _conMgr.connectionNotAccepted(response);
                return;
            }
            L.d("Client is now logged in ("+(isMasterConnection ? "Master" : "Supervisor")+") " + response.getMessage());
            // The protocol version was set by the mobicall listener earlier in the document and is
            // copied into the matching server settings.
            if(isMasterConnection){
                MobiService.MASTER_SERVER_SETTINGS.setProtocolVersion(response.getProtocolVersion());
            }
            else {
                MobiService.SUPERVISOR_SERVER_SETTINGS.setProtocolVersion(response.getProtocolVersion());
            }
            // Acceptance is reported before the data requests, so the manager already sees the
            // connection as accepted.
            _conMgr.connectionAccepted(response, isMasterConnection);

            // request alarms, presence, ringtones etc
            try {
                // The requests are separated by 500 ms sleeps on the parsing thread, blocking it
                // for about 2000 ms in total. An interrupt skips the remaining requests.
                if(_conMgr.shouldRequestOrReceiveData(isMasterConnection)) {
                    L.v("Request alarms, presence, ringtones etc on "+(isMasterConnection ? "Master" : "Supervisor")+" login now. | isMasterConnected: "+_conMgr.isMasterConnected());
                    requestAllAlarmTasksTaeLists();
                    Thread.sleep(500);
                    requestPresenceStatusTypes(NApplication.APP_LANGUAGE);
                    Thread.sleep(500);
                    requestPresenceStatus();
                    Thread.sleep(500);
                    registerForPresenceStatusUpdates(true);
                    Thread.sleep(500);
                    requestRingtonesList();
                } else{
                    L.v("DO NOT Request alarms, presence, ringtones etc on "+(isMasterConnection ? "Master" : "Supervisor")+" because isMasterConnected: "+_conMgr.isMasterConnected());
                }
            } catch (InterruptedException e) {
                L.e(e);
            }

        });
        displayMsg.setEndTextElementListener(body -> {
            if ((body != null) && (body.length() > 0)) {
                // This text starts updateStatus(true) on a separate thread. The text is still
                // localized and stored as the response message.
                if (body.equalsIgnoreCase("PLEASE_LOGIN_AGAIN")) {
                    new Thread(() -> updateStatus(true)).start();
                }
                response.setMessage(getLocalizedMessage(body));
            }
        });
        status.setEndTextElementListener(body -> {
            if ((body != null) && (body.length() > 0)) {
                // A non-numeric status throws and aborts the parse before the root end tag, so
                // neither connectionAccepted nor connectionNotAccepted is called.
                response.setStatus(Integer.parseInt(body));
            }
        });
        ring.setStartElementListener(attributes -> {
            String ringType = attributes.getValue("type");
            if ((ringType != null) && (ringType.length() > 0)) {
                // A non-numeric ring type throws in the same way and rejects the login message.
                response.setRing(Integer.parseInt(ringType));
            }
        });
        // Server identity goes into the master or supervisor settings, chosen by the connection.
        // Device-wide preferences are written only when shouldRequestOrReceiveData allows it for
        // this connection.
        mobicall.setStartElementListener(attributes -> {
            SharedPreferences.Editor e = NApplication.getApplicationSharedPreferences().edit();
            String serverName = attributes.getValue("servername");
            if ((serverName != null) && (serverName.length() > 0)) {
                response.setServerName(serverName);
                if(isMasterConnection){
                    MobiService.MASTER_SERVER_SETTINGS.setServerName(serverName);
                }
                else {
                    MobiService.SUPERVISOR_SERVER_SETTINGS.setServerName(serverName);
                }
            }

            String protocolVer = attributes.getValue("ProtocolVer");
            if (protocolVer != null && !protocolVer.isEmpty()) {
                // An absent ProtocolVer defaults to 2.0; for example, "2.5" gives 2.5. A
                // non-numeric value throws and aborts the login parse.
                Double dProtocolVer = Double.parseDouble(protocolVer);
                response.setProtocolVersion(dProtocolVer);
            } else { // default starting from protocol version 2.0
                response.setProtocolVersion(2.0);
            }

            String connectionId = attributes.getValue("ConnectionId");
            if (connectionId != null && !connectionId.isEmpty()) {
                if(isMasterConnection){
                    MobiService.MASTER_SERVER_SETTINGS.setConnectionID(connectionId);
                }
                else {
                    MobiService.SUPERVISOR_SERVER_SETTINGS.setConnectionID(connectionId);
                }
            }

            // An absent flag stores false, but only when this connection may write data; otherwise
            // the stored preference is kept.
            String enabledSpecialHVer = attributes.getValue("enabledAdvancedTaskFeatures");
            if(enabledSpecialHVer!=null && !enabledSpecialHVer.isEmpty()){
                if(_conMgr.shouldRequestOrReceiveData(isMasterConnection))
                    e.putBoolean("EnableSpecialFeatures", Boolean.parseBoolean(enabledSpecialHVer));
            }else {
                if(_conMgr.shouldRequestOrReceiveData(isMasterConnection))
                    e.putBoolean("EnableSpecialFeatures", false);
            }

            String enableWiFiDisabling = attributes.getValue("allowWiFiDisabling");
            if(enableWiFiDisabling!=null && !enableWiFiDisabling.isEmpty()){
                if(_conMgr.shouldRequestOrReceiveData(isMasterConnection))
                    e.putBoolean("allowWiFiDisabling", Boolean.parseBoolean(enableWiFiDisabling));
            }else {
                if(_conMgr.shouldRequestOrReceiveData(isMasterConnection))
                    e.putBoolean("allowWiFiDisabling", false);
            }

            MobicallServerSettings settings;
            if(isMasterConnection){
                settings = MobiService.MASTER_SERVER_SETTINGS;
            }
            else {
                settings = MobiService.SUPERVISOR_SERVER_SETTINGS;
            }

            // An absent ServerVersion clears the stored version to null, and absent release
            // strings become "". ServerTime is only overwritten when present.
            String serverVersion = attributes.getValue("ServerVersion");
            if ((serverVersion != null) && (serverVersion.length() > 0)) {
                settings.setServerVersion(serverVersion);
            } else settings.setServerVersion(null);
            String serverTime = attributes.getValue("ServerTime");
            if (!TextUtils.isEmpty(serverTime)) {
                settings.setServerTime(serverTime);
            }
            String mobiRelease = attributes.getValue("mobiversion");
            settings.setMobiRelease(mobiRelease != null ? mobiRelease : "");
            String nvtVersion = attributes.getValue("nvtVersion");
            settings.setNVTVer(nvtVersion != null ? nvtVersion : "");

            //Check if a web authentication token is present
            String token = attributes.getValue("nvweb_auth_token");
            // A token is stored only when this connection may write data. An absent token removes
            // the stored one whatever the connection.
            if (!TextUtils.isEmpty(token)) {
                if(_conMgr.shouldRequestOrReceiveData(isMasterConnection)) {
                    e.putString("nvweb_auth_token", token);
                }
            }
            else{
                e.remove("nvweb_auth_token");
            }
            // Only whether a token arrived is logged, never its value.
            L.h("Web Auth token received: " + !TextUtils.isEmpty(token));

            e.apply();
        });

        // Config attributes go into preferences with one apply at the end. Most writes also
        // require shouldRequestOrReceiveData for this connection.
        config.setStartElementListener(attributes -> {
            SharedPreferences.Editor prefsEditor = NApplication.getApplicationSharedPreferences().edit();
            String cleanUpHours = attributes.getValue("deletealertsafterxhours");
            String maxListSize = attributes.getValue("maxalertlistsize");
            String demoEnabled = attributes.getValue("demoMode");
            String dockedSlaveWorkaround = attributes.getValue("detectCharging");
            String WWWserver = attributes.getValue("brinovo_server");
            String WWWAuthKey = attributes.getValue("brinovo_authKey");
            String fvdRootVenue = attributes.getValue("brinovo_root_venue");
            String fvdZoneId = attributes.getValue("sendBrinovoZoneData");
            String beaconListLastModified = attributes.getValue("beaconList_lastModified");
            String checksum = attributes.getValue("checksum");

            if((!TextUtils.isEmpty(cleanUpHours)) && _conMgr.shouldRequestOrReceiveData(isMasterConnection)) {
                // A non-numeric hour count or list size throws and rejects the whole login
                // message.
                prefsEditor.putInt("deleteAlertsAfterXHours", Integer.parseInt(cleanUpHours));
            }

            if((!TextUtils.isEmpty(maxListSize)) && _conMgr.shouldRequestOrReceiveData(isMasterConnection)) {
                prefsEditor.putInt("maxNumOfAlertsInList", Integer.parseInt(maxListSize));
            }

            // The demo flag is set on the matching server settings whatever
            // shouldRequestOrReceiveData returns.
            if(!TextUtils.isEmpty(demoEnabled)){
                if(isMasterConnection){
                    MobiService.MASTER_SERVER_SETTINGS.setDemoEnabled(Boolean.parseBoolean(demoEnabled));
                }
                else {
                    MobiService.SUPERVISOR_SERVER_SETTINGS.setDemoEnabled(Boolean.parseBoolean(demoEnabled));
                }
            }

            if((!TextUtils.isEmpty(dockedSlaveWorkaround)) && _conMgr.shouldRequestOrReceiveData(isMasterConnection))
                prefsEditor.putBoolean("detectCharging", Boolean.parseBoolean(dockedSlaveWorkaround));

            if((!TextUtils.isEmpty(WWWserver)) && _conMgr.shouldRequestOrReceiveData(isMasterConnection)){
                prefsEditor.putString("brinovo_server", WWWserver);
            }

            if((!TextUtils.isEmpty(WWWAuthKey)) && _conMgr.shouldRequestOrReceiveData(isMasterConnection)){
                prefsEditor.putString("brinovo_authKey", WWWAuthKey);
            }

            if((!TextUtils.isEmpty(fvdRootVenue)) && _conMgr.shouldRequestOrReceiveData(isMasterConnection)){
                prefsEditor.putString("fvdRootVenue", fvdRootVenue);
            }

            // When the zone-data attribute is absent, false is written even for a connection that
            // may not write data.
            if(!TextUtils.isEmpty(fvdZoneId)) {
                if(_conMgr.shouldRequestOrReceiveData(isMasterConnection))
                    prefsEditor.putBoolean("sendBrinovoZoneData", Boolean.parseBoolean(fvdZoneId));
            }else {
                    prefsEditor.putBoolean("sendBrinovoZoneData", false);
                }

            // The beacon list modification time is stored whenever present, with no connection
            // check.
            if((!TextUtils.isEmpty(beaconListLastModified))){
                prefsEditor.putString("beaconListLastModified", beaconListLastModified);
            }

            if(checksum != null && !checksum.isEmpty()){
                L.v("MCALL", "Saved RemoteConfig checksum: " + Utils.getRemoteConfigChecksum()+" | Received onLogin: "+checksum);
                // The comparison ignores case. Only a mismatch with the stored checksum, on a
                // connection allowed to receive data, triggers a remote config download.
                if(!Utils.getRemoteConfigChecksum().equalsIgnoreCase(checksum)){

                    if(_conMgr != null){
                        if(_conMgr.shouldRequestOrReceiveData(isMasterConnection)) {
                            _conMgr.getRemoteConfigFromServer();
                        }
                    }
                }
            }

            prefsEditor.apply();
        });
        // Account ID, alarm person and account name are each stored only when present and when
        // this connection may write data.
        person.setStartElementListener(attributes -> {
            SharedPreferences.Editor prefsEditor =  NApplication.getApplicationSharedPreferences().edit();
            String accountID = attributes.getValue("account");
            String alarmPerson = attributes.getValue("alarmperson");
            String account = attributes.getValue("accountname");

            if(!TextUtils.isEmpty(accountID) && _conMgr.shouldRequestOrReceiveData(isMasterConnection)) {
                prefsEditor.putString("ACCOUNT_UUID_KEY", accountID);
            }

            if(alarmPerson != null && !alarmPerson.isEmpty()){
                if(_conMgr.shouldRequestOrReceiveData(isMasterConnection)) {
                    prefsEditor.putString("ALARMPERSON_KEY", alarmPerson);
                }
            }

            if(account != null && !account.isEmpty()){
                if(_conMgr.shouldRequestOrReceiveData(isMasterConnection)) {
                    prefsEditor.putString("ACCOUNT_NAME_KEY", account);
                }
            }

            prefsEditor.apply();
        });

        try {
            Xml.parse(s, root.getContentHandler());
            L.d("XML LOGON DONE");
        } catch (Exception e) {
            L.e("MCALL", "xml logon parse fail", e);
            return false;
        }

        return true;
    }


    @Override
    protected boolean receiveFileData(final ConnectionManager _conMgr, String s) {
        // The filedata id names an attachment already held by a record. Video mimetypes switch it
        // to type 105 with duration 0 and the file name as link, and the attachments owner is then
        // notified with null data.
        RootElement root = new RootElement("filedata");

        root.setStartElementListener(attributes -> {
            String filesId = attributes.getValue("id");
            String fileName = attributes.getValue("filename");
            String filetype = attributes.getValue("mimetype");
            AttachmentRecord attachementRecord = findRecordWithAttachment(filesId);
            Attachment attachment = attachementRecord.attachment;

            // A missing mimetype attribute throws here, and the method returns false.
            if(filetype.equals("video/x-motion-jpeg") || filetype.equals("video/mp4")){
                attachment.type = 105;
                attachment.duration = 0;
                attachment.link = fileName;
            }

            NApplication.CONTEXT.getAttachmentsOwner().onAttachmentReceived(filesId, null, attachementRecord);
        });

        try {
            Xml.parse(s, root.getContentHandler());
            L.d("END FILEDATA PARSER");
        } catch (Exception e) {
            L.e("MCALL", "XML File data Parse ERROR!!", e);
            return false;
        }
        return true;
    }

    @Override
    protected boolean receiveSiteSurveyRequest(ConnectionManager _conMgr, final String s) {
        RootElement root = new RootElement("site_survey_req");

        // A missing id starts nothing; any id, including an empty one, is broadcast to start the
        // survey.
        root.setStartElementListener(attributes -> {
            final String surveyID = attributes.getValue("id");

            if(surveyID != null) {
                L.d("MCALL", "Starting site survey with id " + surveyID);
                Utils.broadCastAction("NV_SITE_SURVEY_RECEIVED", "NV_SITE_SURVEY_ID", surveyID);
            }
        });

        try {
            Xml.parse(s, root.getContentHandler());
            L.d("MCALL", "END SITE SURVEY PARSER");
        } catch (Exception e) {
            L.e("MCALL", "XML SITE SURVEY Parse ERROR!", e);
            return false;
        }

        return true;
    }

    @Override
    protected boolean receiveConfigReply(ConnectionManager _conMgr, final String s) {
        // The action is read at the start tag, and the body is used at the end tag. The two flags
        // carry the decision between them.
        RootElement root = new RootElement("configreply");

        root.setTextElementListener(new TextElementListener() {

            boolean isBackuplist = false;
            boolean isBackupContent = false;

            @Override
            public void start(Attributes attributes) {
                String action = attributes.getValue("action"); //saved, backuplist, configload
                // Actions are compared ignoring case. saved is broadcast right away, and any
                // unknown action leads to nothing at the end tag.
                if (action.equalsIgnoreCase("saved")) {
                    Utils.broadCastAction(NV_CONFIG_SAVED);
                } else if (action.equalsIgnoreCase("backuplist")) { //if backuplist: get json data
                    isBackuplist = true;
                } else if (action.equalsIgnoreCase("configload")) { //use loaded JSON as application settings
                    isBackupContent = true;
                }
            }

            @Override
            public void end(String body) {
                if (isBackuplist) {
                    Intent broadcast = new Intent(NV_CONFIG_RECEIVED_BACKUPLIST);
                    broadcast.setPackage(NApplication.CONTEXT.getPackageName());
                    broadcast.putExtra(NV_CONFIG_BACKUP_FILELIST, body);
                    NApplication.CONTEXT.sendBroadcast(broadcast);
                } else if (isBackupContent) {
                    // The body is logged, then written into the application preferences as JSON
                    // before NV_CONFIG_LOADED is broadcast.
                    L.h("MCALL", "Config reply received: " + body);
                    Utils.writeJSONtoAndroidPreferences(body, NApplication.getApplicationSharedPreferences());
                    Utils.broadCastAction(NV_CONFIG_LOADED);
                }

            }
        });

        try {
            Xml.parse(s, root.getContentHandler());
            L.d("MCALL", "END CONFIG REPLY PARSER");
        } catch (Exception e) {
            L.e(e);
            return false;
        }

        return true;
    }

    @Override
    protected boolean receiveConfig(ConnectionManager _conMgr, String s) {
        // A single Server object collects the server1 children and is added when server1 ends.
        final MSGConfig config = new MSGConfig();
        final MSGConfig.Server server = new MSGConfig.Server();
        RootElement root = new RootElement("config");
        Element mobicall = root.getChild("mobicall");
        Element server1 = mobicall.getChild("server1");
        Element servername = server1.getChild("servername");
        Element ip = server1.getChild("ip");
        Element port = server1.getChild("port");
        Element cliid = server1.getChild("cliid");
        Element clitype = server1.getChild("clitype");
        Element ring = root.getChild("ring");
        Element confirmation = root.getChild("confirmation");
        Element msg = root.getChild("message");
        Element subject = msg.getChild("subject");
        Element displayMsg = msg.getChild("textmsg2");
        Element actions = root.getChild("actions");

        // The configuration is applied before the manager receives it, once all child listeners
        // have run.
        root.setEndElementListener(() -> {
            config.applyConfiguration();
            _conMgr.incomingConfig(config);
            L.i("MCALL", "CONFIG RECEIVED");
        });
        ring.setStartElementListener(attributes -> {
            String ringToneType = attributes.getValue("type");
            if (!TextUtils.isEmpty(ringToneType)) {
                try {
                    config.setRing_type(Integer.parseInt(ringToneType));
                } catch (Exception e) {
                    L.e(e);
                }
            }
        });
        confirmation.setStartElementListener(attributes -> {
            // Here the confirmation type comes from an attribute named confirmation, unlike task
            // messages, which use type.
            String confirmationType = attributes.getValue("confirmation");
            if (!TextUtils.isEmpty(confirmationType)) {
                try {
                    config.setConfirm_type(Integer.parseInt(confirmationType));
                } catch (Exception e) {
                    L.e(e);
                }
            }
        });
        server1.setEndElementListener(() -> config.addServer(server));
        servername.setEndTextElementListener(body -> server.NAME = body);
        ip.setEndTextElementListener(body -> server.IP = body);
        port.setEndTextElementListener(body -> server.PORT = body);
        cliid.setEndTextElementListener(body -> server.CLIID = body);
        clitype.setEndTextElementListener(body -> server.CLITYPE = body);
        subject.setEndTextElementListener(config::setConfig_title);
        displayMsg.setEndTextElementListener(config::setConfig_message);
        // The reconnect value is passed on as the raw attribute string, possibly null.
        actions.setStartElementListener(attributes -> config.setReconnect(attributes.getValue("reconnect")));

        try {
            Xml.parse(s, root.getContentHandler());
            L.d("MCALL", "END CONFIG PARSER");
        } catch (Exception e) {
            L.e("MCALL", "XML Config Parse ERROR!!");
            L.e(e);
            return false;
        }

        return true;
    }

//--------------------------------------------------Some sending methods-----------------------------
    @Override
    protected void sendSoundRequest(String fileName) {
        // Requests a sound file by name with type wav; the answer arrives as a separate incoming
        // message.
        String sendString = "<getdata id=\"" + fileName + "\" type=\"wav\" />";
        String send = XmlUtil.createMessageWithHeader(sendString, m_mgr.getClientID());
        sendMessage(send);
    }

    @Override
    protected boolean receiveAlarmsSince(ConnectionManager _conMgr, String s) {
        return false;
    }

    private void requestRingtone(String fileId) {
        // Same request form as sounds, but with type ringtone. It is used for the list path and
        // the single-alarm path.
        String sendString = "<getdata id=\"" + fileId + "\" type=\"ringtone\" />";
        String send = XmlUtil.createMessageWithHeader(sendString, m_mgr.getClientID());
        sendMessage(send);
    }

    private void requestRingtonesList() {
        // Asks the server for its ringtone list, which arrives in receiveAllRingtonesRequest.
        String sendString = "<device command=\"GetRingtonesList\"/>";
        String send = XmlUtil.createMessageWithHeader(sendString, m_mgr.getClientID());
        sendMessage(send);
    }

    private void requestAllAlarmTasksTaeLists() {
        // Requests the list of alarms, tasks and TAEs this client may launch; the reply is handled
        // by receiveLaunchables.
        sendMessage(XmlSimpleMessages.createGetLaunchAlertListMessage(m_mgr.getClientID()));
    }

    private void requestPresenceStatusTypes(String currentLanguage) {
        // The language code is inserted as given, so status type names come back in the app
        // language.
        String sendString = "<getpresencestatustypes lang=\"" + currentLanguage + "\"/>";
        String send = XmlUtil.createMessageWithHeader(sendString, m_mgr.getClientID());
        sendMessage(send);
    }

    private void requestPresenceStatus() {
        sendMessage(XmlSimpleMessages.createGetPresenceStatusMessage(m_mgr.getClientID()));
    }

    private void registerForPresenceStatusUpdates(boolean register) {
        // The boolean becomes the text "true" or "false" in the register attribute.
        String sendString = "<registerpresencestatusupdates register=\"" + register + "\"/>";
        String send = XmlUtil.createMessageWithHeader(sendString, m_mgr.getClientID());
        sendMessage(send);
    }

    // -----------------------Data Types----------------------------------------------
    private static class XMLLaunchResult {
        /**
         * Job ID from the launch root, used as the key into both maps.
         */
        public String m_JobID;
        /**
         * True only when the status element's success attribute is exactly "1".
         */
        public boolean m_isOK;
        public String m_ErrorMsg;
    }

    /**
     * Kind of launch stored per job ID; it decides which pair of result codes the launch answer
     * produces.
     */
    enum LaunchedElement {
        ALARM_LAUNCHED,
        TASK_LAUNCHED,
        TAE_LAUNCHED
    }

}
