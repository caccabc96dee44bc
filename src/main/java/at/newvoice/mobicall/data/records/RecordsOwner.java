/*
 * Keeps the app's list of message records (alarms plus their escalations, keyed by job id) in
 * memory, saves it to a serialized file, and applies incoming records, reports, position updates
 * and server status updates to it. init sets the file path, reads the file, and registers the
 * sub-modules as listeners. The loaded data is assigned on the main thread, then trimmed and
 * announced. User actions (accept, reject, show more, remark) add an MSGResponse to a record,
 * queue that record in the outgoing queue, and start sending when the service is connected. Most
 * changes end in notifyListChange, which posts onRecordsChanged to the listeners and starts a
 * background save guarded by saveLock.
 */
package at.newvoice.mobicall.data.records;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.RecordUtils;
import at.newvoice.mobicall.file.FileHandler;
import at.newvoice.mobicall.file.FileSerialized;
import at.newvoice.mobicall.records.MSGPositionUpdate;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.records.MSGResponse;
import at.newvoice.mobicall.records.MSGResponseRemote;
import at.newvoice.mobicall.records.RecordUpdate;
import at.newvoice.mobicall.utils.ListenerList;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.FileUtils;
import ch.newvoice.mobicall.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The class that owns our records data.
 */
public class RecordsOwner {
    /**
     * Appended to the files directory path in init, which is why it starts with a slash. The same
     * path is used for loading, saving and deleting.
     */
    public static final String STORAGE_FILE_NAME = "/records.mcl";

    /**
     * Sub-modules are created in the constructor and only become record listeners in
     * wireSubModules. Several of them get this owner as a back reference.
     */
    NewRecordRinger newRecordRinger;
    NewRecordPopUpLauncher newRecordPopUpLauncher;
    SpecialHBANotifier specialHBANotifier;
    RecordValidityChecker recordValidityChecker;
    AlarmNotifier alarmNotifier;
    NoAnswerResponder noAnswerResponder;

    /**
     * Stays null until the task posted by loadPersistedData runs, or until saveData creates an
     * empty one. This is why nearly every accessor below checks for null first.
     */
    private FileSerialized m_serializedFile;

    /**
     * Empty until init runs, so a save or removeFiles before init works on the empty path.
     */
    private String storageFilePath = "";
    private final ListenerList<IRecordsListener> listeners = new ListenerList<>();
    /**
     * Used to finish loading on the main thread, so the data is assigned and listeners are
     * notified there.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Each save runs on its own new thread. This lock makes the file writes run one at a time, but
     * not in any set order.
     */
    private final Object saveLock = new Object();

    /**
     * Only creates the sub-modules. No data is loaded and no listener is registered until init.
     */
    public RecordsOwner() {
        newRecordRinger = new NewRecordRinger(this);
        newRecordPopUpLauncher = new NewRecordPopUpLauncher();
        specialHBANotifier = new SpecialHBANotifier();
        recordValidityChecker = new RecordValidityChecker(this);
        alarmNotifier = new AlarmNotifier(this);
        noAnswerResponder = new NoAnswerResponder();
    }

    /**
     * The path must be set before loading reads it. When init runs on the main thread, the posted
     * load result runs after init returns, so the listeners added by wireSubModules are already
     * registered when it notifies.
     */
    public void init(File filesDir) {
        storageFilePath = filesDir.getAbsolutePath() + RecordsOwner.STORAGE_FILE_NAME;
        loadPersistedData();
        wireSubModules();
    }

    private void wireSubModules() {
        addListener(newRecordRinger);
        addListener(newRecordPopUpLauncher);
        addListener(alarmNotifier);
        addListener(specialHBANotifier);
        addListener(recordValidityChecker);
        addListener(noAnswerResponder);
    }

    /**
     * Reads the file on the calling thread and hands the result to the main thread. A read that
     * throws is logged and then handled like a missing file, so the else branch below writes the
     * current, possibly new and empty, records data to the path.
     */
    private void loadPersistedData() {
        FileSerialized loadedData = null;
        try {
            L.i(" -- Loading stored records data...");
            // may return null if there is no saved data
            loadedData = (FileSerialized) FileHandler.loadData(storageFilePath);
            if (loadedData != null) {
                L.i(" -- Loading stored records data DONE, loaded " + loadedData.getAllRecords().size() + " records.");
            } else {
                L.w(" -- Loading stored records data DONE, no file found. First start?");
            }
        } catch (Exception e) {
            L.e("MCALL", "UNABLE TO LOAD RECORDS FILE: " + storageFilePath, e);
        }

        // The lambda can only capture an effectively final local, so the result is copied here.
        FileSerialized finalLoadedData = loadedData;
        mainThreadHandler.post(() -> {
            if (finalLoadedData != null) {
                // the recordsFile is not null, assign it to our private field
                m_serializedFile = finalLoadedData;
                // Applies the current size and age limits to data from earlier sessions.
                // trimRecordListIfNecessary also calls notifyListChange, so this branch notifies
                // and saves twice.
                trimRecordListIfNecessary();
                Utils.broadCastAction("at.newvoice.mobicall.INTENT_ACTION_SYNC_RECORDS_WATCH");
            } else {
                // something went wrong or its the first start of the app, create and init the recordsFile
                try {
                    // recordsFile does not even exist -> create it
                    if (m_serializedFile == null) {
                        m_serializedFile = new FileSerialized();
                    }
                    // Writes synchronously on the main thread, unlike saveData, which writes on a
                    // new thread.
                    FileHandler.saveData(storageFilePath, m_serializedFile);
                } catch (Exception e) {
                    L.e(e);
                }
            }
            // Runs after both branches, so listeners learn the state whether or not a file was
            // found.
            notifyListChange();
        });
    }

    public void addListener(IRecordsListener listener) {
        listeners.add(listener);
    }

    public void removeListener(IRecordsListener listener) {
        listeners.remove(listener);
    }

    /**
     * The id is a notification id, looked up first in the main list and then in every escalation
     * vector. An unknown id changes nothing and does not notify.
     */
    public void markRecordRead(int id) {
        MSGRecord msgRecord = getRecordByNotificationID(id);
        if (msgRecord == null) {
            L.w("Did not find record with notificationId: " + id + ". Not setting it read.");
            return;
        }
        msgRecord.markAsRead();
        notifyListChange();
    }

    /**
     * Marks each entry that the records data returns as an escalation of msgRecord. msgRecord
     * itself is only acknowledged if it is in that list.
     */
    public void acknowledgeAlarm(MSGRecord msgRecord) {
        FileSerialized recordsData = getRecordsData();
        if (recordsData == null) {
            L.e("Can not acknowledge alarm " + msgRecord.getJobId() + ": No recordsData loaded.");
            return;
        }
        List<MSGRecord> escalations = recordsData.getEscalations(msgRecord);
        for (MSGRecord special : escalations) {
            special.markAsAcknowledged();
        }
        notifyListChange();
    }

    /**
     * Covers the same set as getAllActiveUnreadAlarms: unread, still-valid escalations, plus
     * unread, still-valid records that have none. Records already acknowledged are not counted,
     * and when nothing changed there is no notification and no save.
     */
    public void acknowledgeAllAlarms() {
        int countChanged = 0;
        Vector<MSGRecord> unreadAlarms = getAllActiveUnreadAlarms();
        for (MSGRecord unreadAlarm : unreadAlarms) {
            if (!unreadAlarm.isAcknowledged()) {
                unreadAlarm.markAsAcknowledged();
                countChanged += 1;
            }
        }
        L.i("All alarms acknowledged, changed " + countChanged + " records.");
        if (countChanged > 0) {
            notifyListChange();
        }
    }


    public void respondWithShowMore(int notificationId) {
        MSGRecord msgRecord = getRecordByNotificationID(notificationId);
        if (msgRecord == null) {
            L.w("Did not find record with notificationId: " + notificationId + ". Not responding with ShowMore.");
            return;
        }
        // Status 1 is always set. The status type "O" with an empty message is only set when the
        // confirmation type is 0. Otherwise the response is only flagged as delivered and its
        // status type is left as MSGResponse sets it.
        MSGResponse response = new MSGResponse();
        response.RESPONSE_STATUS = 1;
        response.RESPONSE_TIME = System.currentTimeMillis();
        msgRecord.markAsRead();
        if (msgRecord.getConfirmationType() == 0) {
            response.RESPONSE_MSG = "";
            response.RESPONSE_STATUS_TYPE = "O";
        } else {
            response.DELIVERED = true;
        }
        addAndSendResponse(msgRecord, response);
    }

    public void respondWithRejection(int notificationId) {
        MSGRecord msgRecord = getRecordByNotificationID(notificationId);
        if (msgRecord == null) {
            L.w("Did not find record with notificationId: " + notificationId + ". Not responding with rejection.");
            return;
        }
        respondWithRejection(msgRecord);
    }

    /**
     * Same as a rejection, but it carries the remark with status type "M", and it is not flagged
     * as delivered here. The record's own status still becomes "R".
     */
    public void respondNoWithRemarkMessage(MSGRecord msgRecord, String msg) {
        MSGResponse response = new MSGResponse();
        response.RESPONSE_MSG = msg;
        response.RESPONSE_STATUS = 2;
        response.RESPONSE_TIME = System.currentTimeMillis();
        response.RESPONSE_STATUS_TYPE = "M";
        response.RESPONSE_ACTOR = Utils.getCurrentPersonName();
        msgRecord.markAsRead();
        msgRecord.setStatusType("R");
        addAndSendResponse(msgRecord, response);
    }

    /**
     * Status 2 with type "R", actor and the delivered flag. The record is marked read and set to
     * "R" locally before the response is queued.
     */
    public void respondWithRejection(MSGRecord record) {
        MSGResponse response = new MSGResponse();
        response.RESPONSE_STATUS = 2;
        response.RESPONSE_ACTOR = Utils.getCurrentPersonName();
        response.RESPONSE_MSG = "";
        response.RESPONSE_TIME = System.currentTimeMillis();
        response.RESPONSE_STATUS_TYPE = "R";
        response.DELIVERED = true;
        record.markAsRead();
        record.setStatusType("R");
        addAndSendResponse(record, response);
    }

    public void respondWithAcceptance(MSGRecord record) {
        record.markAsRead();
        record.setStatusType("O"); // set a temp O before the server confirms the change

        MSGResponse response = new MSGResponse();
        response.RESPONSE_MSG = "";
        response.RESPONSE_STATUS = 1;
        response.RESPONSE_ACTOR = Utils.getCurrentPersonName();
        response.RESPONSE_TIME = System.currentTimeMillis();
        response.RESPONSE_STATUS_TYPE = "O";

        // by default a response "O" by "Accept" but if there was a Partner S we will send a "Response CON"
        MSGResponse lastLocalResponse = record.getLastLocalResponse();
        // Example: if the last local response had type "s" or "S", the new response goes out as
        // "CON" instead of "O". The record's local status is "O" either way.
        if (lastLocalResponse != null && lastLocalResponse.RESPONSE_STATUS_TYPE.equalsIgnoreCase("S"))
            response.RESPONSE_STATUS_TYPE = "CON";
        addAndSendResponse(record, response);
    }

    /* --[ Update Requests ]-- */

    void markRecordsAsNoResponse(ArrayList<MSGRecord> recordsNotReponded) {
        // An empty list returns early with no notification, save or broadcast. Each record gets
        // status "NA" and a status-4 response that is only stored locally; unlike
        // addAndSendResponse, nothing is queued for the server.
        if (recordsNotReponded.isEmpty()) return;

        for (MSGRecord record : recordsNotReponded) {
            record.markAsRead();
            record.setStatusType("NA");
            MSGResponse response = new MSGResponse();
            response.RESPONSE_STATUS = 4;
            response.RESPONSE_TIME = System.currentTimeMillis();
            response.DELIVERED = true;
            record.addResponseMSG(response);
        }
        notifyListChange();

        // Sent once after all records are changed, not once per record.
        Utils.broadCastAction("NV_MSG_NOT_VALID_ANYMORE");
    }

    /* --[ Sending data to server ]-- */
    private void addAndSendResponse(MSGRecord record, MSGResponse response) {
        // The response is added before the record is queued, so the queued record already carries
        // it. The notify call afterwards also saves it.
        record.addResponseMSG(response);
        sendResponseToServer(record);
        notifyListChange();
    }

    /**
     * Its callers call notifyListChange just before this, so each new record starts two saves.
     */
    private void notifyNewRecord(MSGRecord miRecord) {
        listeners.runPerElement(listener -> listener.onNewRecord(miRecord));
        Utils.broadCastAction("at.newvoice.mobicall.NEW_MESSAGE");

        saveData();
    }

    /* --[ Internals ]-- */
    private void notifyListChange() {
        // The listeners are told first and the save runs on its own thread, so listeners may see
        // changes before they are on disk.
        listeners.postRunPerElement(IRecordsListener::onRecordsChanged);
        saveData();
    }

    public FileSerialized getRecordsData() {
        return m_serializedFile;
    }

    /**
     * The record is added to OUTGOING_Q whether or not a service exists. Only starting the
     * outgoing process depends on a service connected to a server.
     */
    private void sendResponseToServer(MSGRecord record) {
        // add response to outgoing Q and start sending
        NApplication.OUTGOING_Q.add(record);

        MobiService mobiService = NReceiver.getMobiService();

        if (mobiService != null && mobiService.isConnectedToAnyServer()) {
            mobiService.startOutgoingProcess();
            return;
        }
        L.w("Can not send response for record " + record + ". No connected MobiService.");
    }

    /* --[ Persistence ]-- */

    public void saveData() {
        // Save data in thread
        new Thread(() -> {
            // m_serializedFile is read and possibly created on this background thread while the
            // main thread may change it.
            synchronized (saveLock) {
                try {
                    // if we don't have a file yet / initial program start
                    if (m_serializedFile == null) {
                        // Creating it here means a save before loading finishes writes empty
                        // records data.
                        m_serializedFile = new FileSerialized();
                    }

                    // write file
                    FileHandler.saveData(storageFilePath, m_serializedFile);
                } catch (Exception e) {
                    L.w("couldn't save settings to sd card");
                    L.e(e);
                }
            }
        }).start();
    }

    /**
     * Deletes serialized file.
     */
    public void removeFiles() {
        // Only the file is deleted. The data in memory stays, and the next saveData writes it
        // again.
        FileUtils.deleteFile(storageFilePath);
    }

    /*--[ Access to records data ]--*/
    public Vector<MSGRecord> getAllActiveUnreadAlarms() {
        // Returns an empty vector rather than null, so callers can loop without a check.
        if (m_serializedFile == null) {
            return new Vector<>();
        }

        Vector<MSGRecord> unreadActiveEscalations = new Vector<>();
        List<MSGRecord> allRecords = m_serializedFile.getAllRecords();
        for (MSGRecord record : allRecords) {
            // When a record has escalations, only the escalations are checked, never the record
            // itself.
            if (m_serializedFile.hasEscalations(record)) {
                List<MSGRecord> escalations = m_serializedFile.getEscalations(record);
                for (MSGRecord escalation : escalations) {
                    if (escalation.isUnread() && escalation.isStillValid()) {
                        unreadActiveEscalations.add(escalation);
                    }
                }
            } else {
                if (record.isUnread() && record.isStillValid()) {
                    unreadActiveEscalations.add(record);
                }
            }
        }

        // Only a non-empty result is sorted. Either way a new vector is returned, not a view of
        // the stored data.
        return unreadActiveEscalations.size() > 0 ?
                adjustSortingForUnreadAlarms(unreadActiveEscalations) :
                unreadActiveEscalations;
    }

    /**
     * Sorts the given vector in place and returns it. The comparator orders by
     * RecordUtils.priorityCompareHelper, then by timestamp, and the whole order is reversed.
     * Example: with equal priority, timestamps 2000 and 1000 end up as 2000 first.
     */
    private synchronized Vector<MSGRecord> adjustSortingForUnreadAlarms(Vector<MSGRecord> newList) {
        // sort by priority, then by time, both decreasing (most recent first)
        Collections.sort(newList, Collections.reverseOrder((lhs, rhs) -> {
            int comparisonResult = RecordUtils.priorityCompareHelper(lhs, rhs);
            if (comparisonResult != 0) {
                // if priorities aren't the same, return the result of the comparison and don't look at anything else
                return comparisonResult;
            }
            return Long.compare(lhs.getTimeStamp(), rhs.getTimeStamp());
        }));
        return newList;
    }

    /**
     * Returns the first match, from the main list before the escalation vectors. Returns null when
     * no data is loaded or no record has the id.
     */
    public MSGRecord getRecordByNotificationID(int id) {
        if (m_serializedFile == null) {
            return null;
        }

        List<MSGRecord> list = m_serializedFile.getAllRecords();
        for (MSGRecord entry : list) {
            if (entry.getNotificationID() == id) {
                return entry;
            }
        }
        for (Map.Entry<String, Vector<MSGRecord>> stringVectorEntry : m_serializedFile.getEscalations().entrySet()) {
            for (MSGRecord record : stringVectorEntry.getValue()) {
                if (record.getNotificationID() == id) {
                    return record;
                }
            }
        }

        L.e("Could not find entry with id " + id);
        return null;
    }

    /**
     * The index is a position in getAllRecords only. Escalations are not searched, so an
     * escalation's id gives -1.
     */
    public int getIndexNotificationID(int notificationId) {
        if (m_serializedFile == null) {
            L.e("getIndexNotificationId (" + notificationId + ") aborted: Serialized File was null!");
            return -1;
        }

        int index = 0;
        List<MSGRecord> list = m_serializedFile.getAllRecords();
        for (MSGRecord entry : list) {
            if (entry.getNotificationID() == notificationId) {
                return index;
            }
            index++;
        }

        return -1;
    }

    /**
     * Counts positions inside the escalation vector that the records data returns for inRecord and
     * matches by notification id. Returns -1 when there is no data, no vector, or no match.
     */
    public int getIndexOfEscalationByNotificationID(MSGRecord inRecord) {
        int index = 0;

        if (m_serializedFile != null) {
            Vector<MSGRecord> recordVector = m_serializedFile.getEscalations(inRecord);
            if (recordVector != null) {
                for (MSGRecord reco : recordVector) {
                    if (reco.getNotificationID() == inRecord.getNotificationID()) {
                        return index;
                    }
                    index++;
                }
            }
        } else {
            L.e("MCALL", "Serialized File was null in Application!");
        }

        return -1;
    }

    /**
     * Finds the main record for the job and hands it to getLatestEscalation. Returns null only
     * when no data is loaded or the job is unknown.
     */
    public MSGRecord getLatestEscalationByJobID(String jobID) {
        if (m_serializedFile == null) {
            return null;
        }

        MSGRecord record = m_serializedFile.getRecordByJobID(jobID);
        if (record == null) {
            return null;
        }
        return getLatestEscalation(record);
    }

    /**
     * whatTab selects the list through getOpenClosedTaskList. When no data is loaded, both error
     * messages are logged before returning null.
     */
    public MSGRecord getOpenTaskByNotificationID(int id, int whatTab) {
        if (m_serializedFile == null) {
            L.e("MCALL", "Serialized File was null in Application!");
        } else {
            List<MSGRecord> list = m_serializedFile.getOpenClosedTaskList(whatTab);

            for (MSGRecord entry : list) {
                if (entry.getNotificationID() == id) {
                    return entry;
                }
            }
        }
        L.e("MCALL", "Could not find Open Task with id " + id);
        return null;
    }

    /**
     * Same search as getOpenTaskByNotificationID, but it returns the position in the selected
     * tab's list, or -1.
     */
    public int getOpenTaskIndexNotificationID(int notificationId, int whatTab) {
        if (m_serializedFile == null) {
            L.e("MCALL", "Serialized File was null");
            return -1;
        }

        int index = 0;
        List<MSGRecord> list = m_serializedFile.getOpenClosedTaskList(whatTab);

        for (MSGRecord entry : list) {
            if (entry.getNotificationID() == notificationId) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /*--[ Incoming data feed-back ]--*/

    public void handleIncomingRecord(MSGRecord record) {
        // Steps run in this order: drop duplicates (same job id and escalation counter), forward
        // to the watch, consume loudspeaker or camera messages, then add and trim. Only records
        // that pass every step join the list.
        if (isAlreadyKnown(record)) {
            L.d("Alarm with JobID: " + record.getJobId() + " and EscalationCounter: " + record.getEscalationCounter() + " was ignored because It already exits on the list!");
            return;
        }

        // This runs before the consume checks, so loudspeaker and camera messages reach the watch
        // too.
        NReceiver.getMobiService().sendMessageRecordToWatch(record);

        if (consumeAsLoudSpeakerMessage(record)) {
            L.i("Message (" + record + ") consumed as pure ringing message. Not added to list of known records");
            return;
        }

        if (consumeAsCameraAlarm(record)) {
            L.i("Message (" + record + ") consumed as camera activation message. Not added to list of known records");
            return;
        }

        // The record is added at the start and size trimming removes from the end, so a new record
        // survives the size limit. It can still go if its timestamp is older than the age limit.
        addRecordToList(record);
        trimRecordListIfNecessary();
    }

    /**
     * A report for a record that the phone doesn't hold: it is added to the list and announced as a
     * new record.
     */
    public void handleIncomingReport(MSGRecord report) {
        // Unlike handleIncomingRecord, there is no duplicate check, no cancelling of older
        // entries, and no trimming. The report is added with addRecord, not at the start.
        getRecordsData().addRecord(report);
        notifyListChange();
        notifyNewRecord(report);
    }

    /**
     * Adds the incoming position update to either the alert itself or to the latest escalation
     */
    public void handleIncomingPositionUpdate(MSGPositionUpdate positionUpdate) {
        // If the job has escalations, the update goes to the first entry of its escalation vector,
        // otherwise to the alarm itself.
        MSGRecord alarmOrAlerts = getLatestEscalationByJobID(positionUpdate.getAlarmReference());
        if (alarmOrAlerts == null) {
            L.e("No alarm known for incoming position update for ref " + positionUpdate.getAlarmReference() + ". Ignored.");
        } else {
            alarmOrAlerts.addPositionUpdate(positionUpdate);
            notifyListChange();
        }
    }

    public void handleIncomingRecordUpdate(RecordUpdate update) {
        L.i("Processing update: " + update);
        // An update is only applied when data is loaded, the job is known, and changeMessage is
        // "yes" in any letter case. A status that matches no branch below changes nothing, but
        // still notifies, saves and broadcasts.
        if (m_serializedFile == null) {
            L.w("Could not update record " + update.jobID + ": No records data loaded.");
            return;
        }
        MSGRecord record = m_serializedFile.getRecordByJobID(update.jobID);
        if (record == null) {
            L.w("Could not update record " + update.jobID + ": Record unknown.");
            return;
        }
        if (!update.changeMessage.equalsIgnoreCase("yes")) {
            L.w("Not processing update for record " + update.jobID + ": Change message was not 'yes' but: " + update.changeMessage);
            return;
        }
        // Every status except "cancelled" is applied to the latest escalation only. "cancelled"
        // applies to the alarm and all its escalations.
        MSGRecord latest = getLatestEscalation(record);
        MSGResponse localResponse = latest.getLastLocalResponse();

        // For own messages this guarantees a local response, which the "confirmed" and "answered"
        // branches write to without a check. For others' messages localResponse may stay null,
        // which is why the closed and suspended branches check it.
        if (update.isOwnMessage && localResponse == null) {
            L.w("Got a confirmation for a local originated MSGResponse - but that is missing. Using fallback");
            localResponse = new MSGResponse();
            latest.addResponseMSG(localResponse);
        }

        MSGResponseRemote remoteResponse = new MSGResponseRemote();
        remoteResponse.RESPONSE_TIME = System.currentTimeMillis();

        // remoteResponse is only added in the branches for others' messages, so these fields only
        // matter there.
        if (!update.isOwnMessage) {
            remoteResponse.ORIGINATOR = update.originator;
            remoteResponse.DELIVERED = true;
            remoteResponse.SERVER_ACCEPTED = true;
        }

        // Only needed to load the localized status texts. The application context is used when the
        // service is not available.
        Context context = NReceiver.getMobiService();
        if (context == null) {
            context = NApplication.CONTEXT;
        }

        if (update.status.equalsIgnoreCase("accept")) {
            latest.setStatusType("O");
        } else if (update.status.equalsIgnoreCase("rejected")) {
            if (update.isOwnMessage) {
                latest.setStatusType("R");
            } else {
                remoteResponse.RESPONSE_MSG = context.getString(R.string.detail_status_r_by) + " " + update.originator;
                remoteResponse.RESPONSE_STATUS = 2;
                remoteResponse.RESPONSE_STATUS_TYPE = "R";
                latest.addResponseMSG(remoteResponse);
            }
        } else if (update.status.equalsIgnoreCase("confirmed")) {
            if (update.isOwnMessage) {
                // A remark response has type "M" and must not replace the record's status, so the
                // "R" set by respondNoWithRemarkMessage stays.
                if (!localResponse.RESPONSE_STATUS_TYPE.equalsIgnoreCase("M")) {
                    latest.setStatusType(localResponse.RESPONSE_STATUS_TYPE);
                }
                // In this branch localResponse cannot be null, because the fallback above created
                // one for own messages.
                localResponse.SERVER_ACCEPTED = true;
            } else {
                remoteResponse.RESPONSE_MSG = context.getString(R.string.detail_status_o_by) + " " + update.originator;
                remoteResponse.RESPONSE_STATUS = 1;
                remoteResponse.RESPONSE_STATUS_TYPE = "O";
                latest.addResponseMSG(remoteResponse);
            }
        } else if (update.status.equalsIgnoreCase("answered")) {
            if (update.isOwnMessage) {
                latest.setStatusType("UNKNOWN");
                localResponse.SERVER_ACCEPTED = true;
            } else {
                remoteResponse.RESPONSE_MSG = context.getString(R.string.detail_status_anserwed_by) + " " + update.originator;
                remoteResponse.RESPONSE_STATUS = 1;
                remoteResponse.RESPONSE_STATUS_TYPE = "UNKNOWN";
                latest.addResponseMSG(remoteResponse);
            }
        } else if (update.status.equalsIgnoreCase("cancelled")) {
            ArrayList<MSGRecord> allAlarms = getAlarmAndEscalations(update.jobID);
            for (MSGRecord alarm : allAlarms) {
                alarm.markAsRead();
                // An end timestamp of 1 ms after the epoch is always in the past. The same is done
                // when a newer escalation arrives in addRecordToList.
                alarm.setValidEndTimeStamp(1L);
                alarm.setStatusType("NA");
            }
            Utils.broadCastAction("NV_MSG_NOT_VALID_ANYMORE");
        } else if (update.status.equalsIgnoreCase("closedpos")) {
            latest.setStatusType("C");
            if (localResponse != null) {
                localResponse.SERVER_ACCEPTED = true;
            }
        } else if (update.status.equalsIgnoreCase("closedneg")) {
            // Negative closing stores a lowercase "c", and positive closing an uppercase "C". The
            // two outcomes differ only in letter case.
            latest.setStatusType("c");
            if (localResponse != null) {
                localResponse.SERVER_ACCEPTED = true;
            }
        } else if (update.status.equalsIgnoreCase("suspended")) {
            latest.setStatusType("S");
            if (localResponse != null) {
                localResponse.SERVER_ACCEPTED = true;
            }
        } else if (update.status.equalsIgnoreCase("commentedByPartner")) {
            // The partner's comment is stored like a remark: status 2, type "M", already
            // delivered. No actor is set, and it is not sent back to the server.
            MSGResponse commentResponse = new MSGResponse();
            commentResponse.RESPONSE_MSG = update.message;
            commentResponse.RESPONSE_STATUS = 2;
            commentResponse.RESPONSE_TIME = System.currentTimeMillis();
            commentResponse.RESPONSE_STATUS_TYPE = "M";
            commentResponse.DELIVERED = true;
            latest.addResponseMSG(commentResponse);
        }

        notifyListChange();
        Utils.broadCastAction("at.newvoice.mobicall.NEW_MESSAGE");
        // The watch gets the updated record (NReceiver hands it to MobiService.recordUpdated).
        Utils.broadCastAction(MobiService.INTENT_ACTION_RECORD_UPDATED, MobiService.INTENT_ACTION_RECORD_UPDATED_EXTRA_RECORD_ID, update.jobID);
        L.i("Record update processing complete");
    }


    /*--[ Trimming old records ]--*/

    private void trimRecordListIfNecessary() {
        // Without loaded records data there is nothing to trim.
        if (getRecordsData() == null) {
            return;
        }
        L.d("Trimming records list of size: " + getRecordsData().getTotalRecords());
        trimListToMaxSize();
        trimListToMaxAge();

        notifyListChange();
    }

    private void trimListToMaxSize() {
        // Examples: a setting of 0 or less becomes 500, a setting of 800 is capped to 500, and a
        // setting of 200 stays 200.
        final int defaultMaxAlarmCount = 500;
        int maxCellValue = Utils.getMaxNumOfAlertsInList();
        if (maxCellValue < 1) {
            // we'll force it to a sensible default, any value < 1 means disabled
            maxCellValue = defaultMaxAlarmCount;
        }
        maxCellValue = Math.min(maxCellValue, defaultMaxAlarmCount);
        L.d(".. trimming to maxSize: " + maxCellValue);
        // Removes from the end of the list. New records are added at the start, so this drops the
        // ones received earliest.
        while (getRecordsData().getAllRecords().size() > maxCellValue) {
            int endIndex = getRecordsData().getAllRecords().size() - 1;
            MSGRecord removedRecord = getRecordsData().removeRecord(endIndex);
            L.i("Removed record " + removedRecord + " as the list was longer than " + maxCellValue + " entries");
        }
    }

    /**
     * Does not notify or save by itself; trimRecordListIfNecessary does that after calling it.
     */
    public void trimListToMaxAge() {
        int maxCellValue = Utils.getDeleteAlarmsAfterXHours();
        if (maxCellValue < 1) {
            L.d(".. not trimming to max age: Not specified");
            return;
        }
        L.d(".. trimming to max age in hours: " + maxCellValue);
        long now = System.currentTimeMillis();
        // Walks backwards so that removing index i does not shift entries not yet visited.
        for (int i = getRecordsData().getAllRecords().size() - 1; i >= 0; i--) {
            MSGRecord record = getRecordsData().getAllRecords().get(i);
            // Integer division cuts the hours down. Example: with a limit of 24, a record 24 h 59
            // min old gives 24 and stays, and one 25 h old gives 25 and is removed.
            long ageInHours = (now - record.getTimeStamp()) / (1000 * 60 * 60);
            if (ageInHours > maxCellValue) {
                MSGRecord removed = getRecordsData().removeRecord(i);
                L.i("Removed record " + removed + " as its age (" + ageInHours + "h) is older than the max allowed age of " + maxCellValue + "h");
            }
        }
    }

    /*--[ Helpers ]--*/

    private boolean consumeAsLoudSpeakerMessage(MSGRecord miRecord) {
        // priority 9: loudspeaker message
        if (miRecord.getPrio() != 9) {
            return false;
        }
        L.d("Message will just play a bit of sound (OPEN_LOUDSPEAKER_PRIO)");
        boolean canPlay = newRecordRinger.playLoudSpeakerMessage(miRecord);
        MSGResponse response = new MSGResponse();
        if (canPlay) {
            response.RESPONSE_STATUS = 1;
            response.RESPONSE_STATUS_TYPE = "O";
        } else {
            response.RESPONSE_STATUS = 2;
            response.RESPONSE_STATUS_TYPE = "R";
        }
        response.RESPONSE_TIME = System.currentTimeMillis();
        response.DELIVERED = true;
        addAndSendResponse(miRecord, response);
        return true;
    }

    private void addRecordToList(MSGRecord record) {
        // With no data loaded the record is dropped, and listeners are not told about it.
        if (getRecordsData() == null) {
            L.e("LIFECYCLE ISSUE: Received message while no records data was loaded yet. Ignored.");
            return;
        }
        // cancel all entries which exist with the same jobID before adding the new message because the actual one has the most informations
        ArrayList<MSGRecord> alreadyReceivedRecords = getAlarmAndEscalations(record.getJobId());
        // Covers the main record and every escalation stored under the same job id, so after the
        // new record is added only it is still valid for that job.
        for (MSGRecord r : alreadyReceivedRecords) {
            L.i("Cancelling record " + record.getJobId() + ", escalation " + r.getEscalationCounter() + " because of incoming escalation");
            r.markAsRead();
            r.setValidEndTimeStamp(1L);
            r.setStatusType("NA");
        }
        // Newest first: index 0 is always the most recently added record, which the end-first size
        // trimming relies on.
        getRecordsData().addRecordAtStart(record);
        notifyListChange();
        notifyNewRecord(record);
    }

    /**
     * The record that answers a camera launch (its alarm key is the one setCameraAlarmKey stored)
     * becomes the camera message, and the drawer is told that the camera view can open.
     */
    private boolean consumeAsCameraAlarm(MSGRecord record) {
        MobiService mobiService = NReceiver.getMobiService();
        // A record only counts as a camera record if its alarm key equals the key stored in the
        // service.
        if (mobiService == null || mobiService.m_sCameraAlarm == null || !mobiService.m_sCameraAlarm.equals(record.getAlarmKey())) {
            return false;
        }
        // Clearing the key means only the first matching record is consumed. Later records with
        // the same key go through the normal path.
        mobiService.m_sCameraAlarm = null;
        mobiService.setCameraMSG(record);
        Utils.broadCastAction("NV_ALARM_CAMERA_RECEIVED");
        return true;
    }

    /**
     * @param record the message to be compared
     * @return whether this message is already know or not
     * If the JobIds are equal, it checks if the escalation counter are also equal.
     */
    private boolean isAlreadyKnown(MSGRecord record) {
        // Without escalations, only the job's main record is compared. Otherwise every escalation
        // is compared. Example: with job A counter 2 stored, an incoming A with counter 2 is
        // known, and one with counter 3 is not.
        MSGRecord latestEscalation = getLatestEscalationByJobID(record.getJobId());
        if (latestEscalation == null) {
            return false;
        }
        if (!getRecordsData().hasEscalations(latestEscalation)) {
            return isSameAlarmMessage(record, latestEscalation);
        }
        Vector<MSGRecord> allEscalations = getRecordsData().getEscalations(latestEscalation);
        if (allEscalations == null) {
            return false;
        }
        for (MSGRecord r : allEscalations) {
            if (isSameAlarmMessage(record, r)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collections.emptyList() cannot be changed, so callers must not add to the list they get
     * back.
     */
    public List<MSGRecord> getAllRecordsAndAllEscalations() {
        if (m_serializedFile == null) {
            return Collections.emptyList();
        }
        return m_serializedFile.getAllRecordsAndAllEscalations();
    }

    /**
     * The id is passed to getAllEscalatedRecords. With no data loaded, the same unchangeable empty
     * list is returned.
     */
    public List<MSGRecord> getEscalations(String id) {
        if (m_serializedFile == null) {
            return Collections.emptyList();
        }
        return m_serializedFile.getAllEscalatedRecords(id);
    }

    /**
     * The first element of the job's escalation vector counts as the latest. When there is no data
     * or no escalation, the record itself is returned, never null.
     */
    public MSGRecord getLatestEscalation(MSGRecord record) {
        if (m_serializedFile == null) {
            return record;
        }
        Vector<MSGRecord> records = m_serializedFile.getEscalations().get(record.getJobId());
        if (records != null && !records.isEmpty()) {
            return records.get(0);
        }
        return record;
    }

    /**
     * The main record comes first, then its escalations. The result is empty when the job has no
     * main record, even if escalations exist under that key.
     */
    public ArrayList<MSGRecord> getAlarmAndEscalations(String jobID) {
        ArrayList<MSGRecord> ret = new ArrayList<>();
        if (m_serializedFile == null) {
            return ret;
        }
        MSGRecord r = m_serializedFile.getRecordByJobID(jobID);
        if (r == null) {
            return ret;
        }
        ret.add(r);
        Vector<MSGRecord> escs = m_serializedFile.getEscalations().get(jobID);
        if (escs != null) {
            ret.addAll(escs);
        }
        return ret;
    }

    /**
     * Two records are the same message only when both the job id and the escalation counter match.
     * The other fields are not compared.
     */
    private static boolean isSameAlarmMessage(MSGRecord lastMessage, MSGRecord recordInList) {
        return lastMessage.getJobId().equals(recordInList.getJobId()) && lastMessage.getEscalationCounter() == recordInList.getEscalationCounter();
    }

    /**
     * Returns false when no data is loaded. Otherwise the records data decides for the job id.
     */
    public boolean hasEscalations(String jobID) {
        if (m_serializedFile == null) {
            return false;
        }
        return m_serializedFile.hasEscalations(jobID);
    }
}
