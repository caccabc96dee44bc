package at.newvoice.mobicall.file;

import android.util.Log;

import at.newvoice.mobicall.RecordUtils;
import at.newvoice.mobicall.records.Attachment;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.records.OpenTaskHistoryModel;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Serializable container of all stored records, their escalations and the open tasks.
 *
 * @see at.newvoice.mobicall.records.MSGRecord
 */
public class FileSerialized implements Serializable {
    /**
     * Files written with this value only load while it stays the same; changing it makes Java
     * deserialization of existing stored files fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    public int PORT = 0;

    private final Vector<MSGRecord> MSG_RECORDS = new Vector<>();

    // escalations: jobIDs as keys and vectors as values which are holding the alarms
    private final Map<String, Vector<MSGRecord>> MSG_ESCALATED_RECORDS = new HashMap<>();

    // This is the list holding open tasks
    private final ConcurrentMap<String, MSGRecord> MSG_OPEN_TASKS = new ConcurrentHashMap<>();

    /**
     * Not serialized, so after loading it is null until getEscalations or
     * getOnlyEscalationsFromMainAlarm builds it. removeEscalation and getEscalatedRecord throw
     * NullPointerException while it is null. It is a separate vector, so removing from it leaves
     * MSG_ESCALATED_RECORDS unchanged.
     */
    private transient Vector<MSGRecord> mActiveEscalation = null;

    public int getTotalRecords() {
        return MSG_RECORDS.size();
    }

    /**
     * Attachment files are deleted before the record leaves the list, and an invalid index throws
     * before any file is touched. Escalations stored under the same jobID stay in
     * MSG_ESCALATED_RECORDS.
     */
    public MSGRecord removeRecord(int recordIndex) {
        List<Attachment> attachments = MSG_RECORDS.get(recordIndex).getAttachments();
        for (Attachment a : attachments) {
            if (a.localFileData != null) {
                RecordUtils.deleteFile(new File(a.localFileData));
            }
        }
        return MSG_RECORDS.remove(recordIndex);
    }

    /**
     * Indexes into the active escalation list, where getEscalations(MSGRecord) places the base
     * alarm among the escalations sorted by counter. Deletes the attachment files but removes the
     * entry only from that list.
     */
    public MSGRecord removeEscalation(int escIndex) {
        MSGRecord msg = mActiveEscalation.get(escIndex);
        List<Attachment> attachments = msg.getAttachments();
        for (Attachment a : attachments) {
            if (a.localFileData != null) {
                RecordUtils.deleteFile(new File(a.localFileData));
            }
        }
        Log.v("MCALL", "Remove escalation record: " + msg.toString());
        return mActiveEscalation.remove(escIndex);
    }

    public boolean hasRecords() {
        return !MSG_RECORDS.isEmpty();
    }

    /**
     * This method is a utility method for the addRecordAtStart() method to see if the incoming escalation is already in the
     * system. After all, we can just sort, if we already have made the alarm known to the system.
     */
    private boolean doesRecordExistInMainListByJobID(String jobID) {
        return (getRecordByJobID(jobID) != null);
    }

    /**
     * Looks up a record of the main list by its jobID.
     *
     * @param JobID jobID
     * @return MSGRecord msg, or null if none matches.
     */
    public MSGRecord getRecordByJobID(String JobID) {
        for (MSGRecord m : MSG_RECORDS) {
            // Exact, case-sensitive match, unlike the equalsIgnoreCase lookups in
            // getLastRecordForId and updateRecords. A stored record with a null jobID throws here.
            if (m.getJobId().equals(JobID)) {
                return m;
            }
        }
        return null;
    }

    public void addRecordAtStart(MSGRecord msg) {
        String jobID = msg.getJobId();
        // An escalation goes to index 0 of its jobID's vector only when the main list already
        // holds that jobID, so index 0 is the newest escalation, which getLastRecordForId reads
        // and updateRecords replaces. An escalation with an unknown jobID, and every other
        // message, goes to the front of the main list instead.
        boolean isAlarmAlreadyKnown = doesRecordExistInMainListByJobID(jobID);
        // check if Incoming Message is of Alarm Type and already known to the phone
        if ((msg.isEscalation()) && (isAlarmAlreadyKnown)) {
            // Check if the hashmap MSG_ESCALATED_RECORDS can be added with empty type vector
            if (!MSG_ESCALATED_RECORDS.containsKey(jobID)) {
                MSG_ESCALATED_RECORDS.put(jobID, new Vector<MSGRecord>());
            }
            MSG_ESCALATED_RECORDS.get(jobID).add(0, msg);
        } else {
            MSG_RECORDS.add(0, msg);
        }
    }

    public boolean addRecord(MSGRecord msg) {
        return MSG_RECORDS.add(msg);
    }

    public MSGRecord getRecord(int ixRecord) {
        return MSG_RECORDS.get(ixRecord);
    }

    public Vector<MSGRecord> getAllRecords() {
        return MSG_RECORDS;
    }

    /**
     * Builds a new vector with the main records first, then the unread and still valid
     * escalations. As a side effect mActiveEscalation ends up holding the escalations of the last
     * alarm that qualified.
     */
    public Vector<MSGRecord> getAllRecordsAndAllEscalations() {
        Vector<MSGRecord> alarms = new Vector<>();
        alarms.addAll(MSG_RECORDS);
        Vector<MSGRecord> activeEscalations = getAllActiveUnreadOnlyEscalationAlarms();
        alarms.addAll(activeEscalations);
        return alarms;
    }

    /**
     * Get all escalated records for a particular non escalated alarm.
     *
     * @param jobID (Which is a MSGRecord.job_id) jobID
     * @return the escalated MSGRecords of that alarm, or null if there are none.
     */
    public Vector<MSGRecord> getAllEscalatedRecords(String jobID) {
        // Returns the stored vector itself, so changes to it change this container; null when the
        // jobID has no entry.
        return MSG_ESCALATED_RECORDS.get(jobID);
    }

    public MSGRecord getLastRecordForId(String callerJobId) {
        MSGRecord msg = null;
        for (int i = 0; i < MSG_RECORDS.size(); i++) {
            msg = MSG_RECORDS.elementAt(i);
            if (msg.getJobId().equalsIgnoreCase(callerJobId)) {
                // If the alarm has escalations, the latest escalation is returned
                if (this.hasEscalations(msg)) {
                    // Index 0 holds the newest escalation, as added by addRecordAtStart.
                    return MSG_ESCALATED_RECORDS.get(msg.getJobId()).get(0);
                } else {
                    return msg;
                }
            }
        }
        return null;
    }

    public boolean updateRecords(MSGRecord msg) {
        String id = msg.getJobId();
        MSGRecord msgRec;
        for (int i = 0; i < MSG_RECORDS.size(); i++) {
            msgRec = MSG_RECORDS.elementAt(i);
            if (msgRec.getJobId().equalsIgnoreCase(id)) {
                // Check here if it is an Escalation Message
                if (this.hasEscalations(msgRec)) {
                    // With escalations, the update replaces the newest escalation and the main
                    // record stays as it is.
                    MSG_ESCALATED_RECORDS.get(msgRec.getJobId()).set(0, msg);
                    return true;
                }
                // Unchanged for all not escalated Records
                MSG_RECORDS.set(i, msg);
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the local files of all attachments of the given records.
     */
    private void deleteAttachments(Vector<MSGRecord> records) {
        List<Attachment> attachments;
        for (MSGRecord msg : records) {
            attachments = msg.getAttachments();
            for (Attachment a : attachments) {
                if (a.localFileData != null) {
                    RecordUtils.deleteFile(new File(a.localFileData));
                }
            }
        }
    }

    /**
     * Removes all records from the file.
     */
    public void removeAllRecords() {
        if (MSG_ESCALATED_RECORDS != null) {
            for (Vector<MSGRecord> escs : MSG_ESCALATED_RECORDS.values()) {
                // Escalation attachments are deleted before the map is cleared, since the file
                // paths are only reachable through the records.
                deleteAttachments(escs);
            }
            MSG_ESCALATED_RECORDS.clear();
        }
        if (MSG_RECORDS != null) {
            deleteAttachments(MSG_RECORDS);
            MSG_RECORDS.clear();
        }
        Log.v("MCALL", "All records were deleted by user");
    }

    /**
     * Checks whether escalations are stored for the jobID of the given record.
     *
     * @param msg The record whose jobID is looked up.
     * @return Will return true if at least one escalation is stored for that jobID.
     */
    public boolean hasEscalations(MSGRecord msg) {
        return hasEscalations(msg.getJobId());
    }

    public boolean hasEscalations(String jobId) {
        Vector<MSGRecord> esc;
        esc = MSG_ESCALATED_RECORDS.get(jobId);
        return (esc != null && esc.size() > 0);
    }

    /**
     * @return Map containing the escalations.
     */
    public Map<String, Vector<MSGRecord>> getEscalations() {
        return MSG_ESCALATED_RECORDS;
    }

    /**
     * Returns the base alarm together with its escalations, sorted by escalation counter,
     * and remembers them as the active escalation.
     *
     * @param baseMsg The msg for which escalations must be displayed.
     */
    @Deprecated
    public Vector<MSGRecord> getEscalations(MSGRecord baseMsg) {
        // Base first, then escalations. When no vector exists for the jobID, addAll(null) throws,
        // the exception is swallowed and the list holds only the base, unsorted. The base takes
        // part in the sort, so its own escalation counter decides its position.
        MSGRecord base = getBaseAlarm(baseMsg);
        mActiveEscalation = new Vector<>();
        if (base == null) {
            return mActiveEscalation;
        }
        mActiveEscalation.add(base);
        try {
            mActiveEscalation.addAll(MSG_ESCALATED_RECORDS.get(base.getJobId()));
            mActiveEscalation = adjustSorting(mActiveEscalation);
        } catch (Exception e) {
        }

        return mActiveEscalation;
    }

    /**
     * Unlike getEscalations, this leaves out the base record. A missing base alarm or a missing
     * escalation vector ends in the caught NullPointerException and an empty list.
     * mActiveEscalation is replaced either way.
     */
    public Vector<MSGRecord> getOnlyEscalationsFromMainAlarm(MSGRecord baseMsg) {
        MSGRecord base = getBaseAlarm(baseMsg);
        mActiveEscalation = new Vector<>();

        try {
            mActiveEscalation.addAll(MSG_ESCALATED_RECORDS.get(base.getJobId()));
            mActiveEscalation = adjustSorting(mActiveEscalation);
        } catch (NullPointerException e) {
            // No base alarm or no escalations: the list stays empty
        }

        return mActiveEscalation;
    }

    /**
     * Returns the record of the main list with the same jobID as the given record.
     */
    private MSGRecord getBaseAlarm(MSGRecord baseMsg) {
        return getRecordByJobID(baseMsg.getJobId());
    }

    /**
     * This method is used to preserve the correct sequence of the escalations.
     */
    public synchronized Vector<MSGRecord> adjustSorting(Vector<MSGRecord> vFullEscs) {
        // Sorts in place, ascending by escalation counter, and returns the same vector.
        // Collections.sort is stable, so equal counters keep their previous order. The lock is on
        // this container only.
        Collections.sort(vFullEscs, new Comparator<MSGRecord>() {
            @Override
            public int compare(MSGRecord medRecord, MSGRecord medRecord1) {
                return Integer.valueOf(medRecord.getEscalationCounter()).compareTo(medRecord1.getEscalationCounter());
            }
        });
        return vFullEscs;
    }


    public MSGRecord getEscalatedRecord(int escalationIndex) {
        return mActiveEscalation.get(escalationIndex);
    }

    public void clearActiveEscalation() {
        // This method will reset the active escalation
        mActiveEscalation = null;
    }

    /**
     * Returns an empty list if there is no active escalation and no record; otherwise the base alarm with its escalations.
     *
     * @param assignedMedRec the record whose escalations are requested.
     * @return the list of alarm records.
     */
    public Vector<MSGRecord> getActiveEscalation(MSGRecord assignedMedRec) {
        // An empty result is returned only when there is neither an active escalation nor any
        // record. Otherwise the active escalation is rebuilt from assignedMedRec, discarding the
        // previous one.
        if (mActiveEscalation == null && MSG_RECORDS.isEmpty()) {
            return new Vector<>();
        } else {
            return getEscalations(assignedMedRec);
        }
    }


    // THE METHODS BELOW REPRESENT THE MANAGING OF THE OPEN TASK HASH-MAP.

    /**
     * Stores the task under its jobID, replacing a task with the same jobID. Tasks without jobID are ignored.
     *
     * @param msg The new open task that was received
     */
    public void addOpenTask(MSGRecord msg) {
        // ConcurrentHashMap rejects null keys, so tasks without a jobID must be filtered here.
        if (msg.getJobId() != null) {
            MSG_OPEN_TASKS.put(msg.getJobId(), msg);
        }
    }

    public void updateOpenTask(MSGRecord msg) {
        String id = msg.getJobId();
        if (id != null) {
            MSG_OPEN_TASKS.put(id, msg);
        } else {
            Log.d("MCALL", "Open Task jobID was null while updating!");
        }
    }

    /**
     * This method will return a message from the open tasks hash map.
     */
    public MSGRecord getOpenTaskByJobID(String jobID) {
        // A null jobID makes ConcurrentHashMap.get throw NullPointerException; the same holds for
        // doesOpenTaskExistByJobID.
        return MSG_OPEN_TASKS.get(jobID);
    }

    /**
     * Checks whether an open task with the given jobID is stored.
     */
    public boolean doesOpenTaskExistByJobID(String jobId) {
        return (MSG_OPEN_TASKS.get(jobId) != null);
    }

    /**
     * This method will return the records with a specific open task status.
     */
    public Vector<MSGRecord> getOpenClosedTaskList(int type) {
        Vector<MSGRecord> openClosedTaskList = new Vector<>();
        for (MSGRecord e : MSG_OPEN_TASKS.values()) {
            if (e.getOpenTaskStatus() == type) {
                openClosedTaskList.add(e);
            }
        }
        return openClosedTaskList;
    }

    /**
     * This method will check if the incoming new status that has been received, should be added to the Open Task History tab.
     *
     * @param msg          The message record that is being updated
     * @param taskProtocol The status update that was received from the server
     * @return boolean if it should be added to the Open Task History tab
     */
    public boolean shouldNewOpenTaskHistoryBeAdded(MSGRecord msg, OpenTaskHistoryModel taskProtocol) {
        boolean results = true;
        List<OpenTaskHistoryModel> protocolList = msg.getOpenTaskListHistories();
        for (OpenTaskHistoryModel e : protocolList) {
            // A status counts as already recorded when any history entry has the same timestamp,
            // whatever else differs. An empty history means it is added.
            if (taskProtocol.getTimestamp() == e.getTimestamp()) {
                results = false;
                break;
            }
        }
        return results;
    }

    public void removeOldOpenTaskListItems() {
        ArrayList<String> list = new ArrayList<>();

        // Keeps at most 105 open tasks; the surplus keys are removed in map iteration order
        if (getOpenTaskListSize() > 105) {
            // ConcurrentHashMap keeps no insertion order, so the removed tasks are not necessarily
            // the oldest. With 110 tasks, the snapshot keys at positions 105 to 109 are removed,
            // leaving 105.
            list.addAll(MSG_OPEN_TASKS.keySet());
        }

        if (list.size() > 105) {
            for (int i = 105; i < list.size(); i++) {
                MSG_OPEN_TASKS.remove(list.get(i));
            }
        }
    }

    public int getOpenTaskListSize() {
        return MSG_OPEN_TASKS.size();
    }

    /**
     * This utility method will return a Vector of all unread and still valid escalation alarms
     * of the records that are not of type 4.
     */
    private Vector<MSGRecord> getAllActiveUnreadOnlyEscalationAlarms() {
        Vector<MSGRecord> unreadEscalations = new Vector<>();
        List<MSGRecord> escalations;
        int size = getTotalRecords();
        for (int i = 0; i < size; i++) {
            // Alarms of type 4 contribute no escalations even if they have some.
            if (hasEscalations(getRecord(i)) && (getRecord(i).getType() != 4)) {
                // Each call replaces mActiveEscalation.
                escalations = getOnlyEscalationsFromMainAlarm(getRecord(i));
                for (int sc = 0; sc < escalations.size(); sc++) {
                    if (escalations.get(sc).isUnread() && escalations.get(sc).isStillValid()) {
                        unreadEscalations.add(escalations.get(sc));
                    }
                }
            }
        }
        if (unreadEscalations.size() > 0) {
            return unreadEscalations;
        }
        return new Vector<>();
    }
}
