/*
 * Models one received record (alarm, info, task, report or open task) as a serializable bean and
 * derives what the UI shows for it. Server data is stored through setters: texts, a status code
 * string, timing, ring and vibration settings, display colors and font sizes, attachments, and
 * lists of responses, position updates and open-task history. getLastStatusAsString picks a
 * readable status, getStatusIconResource a drawable and getActions the allowed RecordAction
 * values. Each works from the type, the status code, the read flag and the newest non-remote
 * response. An optional transient MSGRecordInterface is told about added responses and status
 * changes, and must be set again after deserialization.
 */
package at.newvoice.mobicall.records;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import at.newvoice.mobilib.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.Random;
import java.util.Vector;

/**
 * Class holding info regarding received records.
 * Including methods like .getTime() returning the record arrival time.
 */
public class MSGRecord implements Serializable {

    /**
     * Default deserialization does not run field initializers, so any field missing from a stream
     * with this version stays null, zero or false rather than taking the defaults declared below.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Record kinds that getActions and getStatusIconResource branch on; TYPE_INFO, TYPE_REPORT and
     * any other value get an empty action list.
     */
    public static final int TYPE_ALARM = 1;
    public static final int TYPE_INFO = 2;
    public static final int TYPE_TASK = 3;
    public static final int TYPE_REPORT = 4;
    public static final int TYPE_OPEN_TASK = 5;

    // OPEN Task status values
    public static final int OPEN_TASK_STATUS_OPEN = 1;
    /**
     * Closed is 0, which is also the default of m_openTaskStatus, so an open-task record offers
     * only COMMENT until setOpenTaskStatus(OPEN_TASK_STATUS_OPEN) is called.
     */
    public static final int OPEN_TASK_STATUS_CLOSED = 0;

    // OPEN Task sub-status values
    public static final int SUB_STATUS_PENDING = 0;
    /**
     * Compared with OpenTaskHistoryModel.getSubstatus() in getOpenTaskStatusIcon, where only
     * ACCEPTED, REJECTED and COMPLETED change the chosen icon.
     */
    public static final int SUB_STATUS_MOBILIZED = 1;
    public static final int SUB_STATUS_ACCEPTED= 2;
    public static final int SUB_STATUS_REJECTED = 3;
    public static final int SUB_STATUS_CANCELED = 4;
    public static final int SUB_STATUS_COMPLETED = 5;
    public static final int SUB_STATUS_SUSPENDED = 6;
    public static final int SUB_STATUS_CONTINUED = 7;
    public static final int SUB_STATUS_STARTED = 8;

    // Source of a random notification ID for each message
    private static final Random RANDOM_NOTIFICATION_ID_SOURCE = new Random(System.currentTimeMillis());

    public static final int PRIO_OPEN_LOUDSPEAKER = 9;

    public static final int CONF_TYPE_NONE = 0;
    public static final int CONF_TYPE_PWD = 1;
    public static final int CONF_TYPE_IDPWD = 2;
    public static final int CONF_MAX_NUMBER_OF_FAILED_AUTH = 3;

    /**
     * Public, and also read and written through hasUnreadReport and setReportToRead; true means a
     * report is still unread.
     */
    public boolean m_bUnreadReport = false;
    /**
     * New records start unread and unacknowledged; markAsRead clears unread and also acknowledges,
     * while markAsAcknowledged alone leaves the unread flag untouched.
     */
    private boolean m_unread = true;
    private boolean m_acknowledged = false;
    private int m_type = TYPE_ALARM;
    private String m_message = "";
    private String m_messageShort = "";
    private String m_title = "";
    /**
     * Read through getResponseMessages and getPositionUpdates, which recreate them if null;
     * insertion order is kept, and getLastLocalResponse treats the last entry as the newest.
     */
    private Vector<MSGResponse> m_responseMessages = new Vector<MSGResponse>();
    private Vector<MSGPositionUpdate> m_positionUpdates = new Vector<MSGPositionUpdate>();
    /**
     * Epoch milliseconds, as passed to new Date in getTime; m_timeValid is compared with
     * System.currentTimeMillis in isStillValid, where 0 or below means no expiry.
     */
    private long m_timeStamp = 0;
    private long m_timeValid = 0;
    private long m_closedTimeStamp = 0;
    private int m_openTaskStatus = OPEN_TASK_STATUS_CLOSED;
    private int m_openTaskSubStatus = 0;
    private int m_escalationCounter;
    private boolean isOpenTaskListItem = false;
    private final Vector<OpenTaskPropertiesModel> mOpenTaskListProperties = new Vector<>();
    private final Vector<OpenTaskHistoryModel> mOpenTaskHistories = new Vector<>();
    private String m_serverName = "";
    private String m_dbEntry = "";
    /**
     * Stays -1 until setDbEntryEscal parses a value; isEscalation is true only for values above 0.
     */
    private int m_dbEntryEscal = -1;
    private String m_jobID = "";
    private String m_alarmKEY = "";
    /**
     * Server status code that drives strings, icons and actions; "UNKNOWN" is the initial value
     * and makes those methods fall back to the last local response.
     */
    private String m_statusType = "UNKNOWN";
    /**
     * Drawn once per new instance from the shared seeded Random, so it may be negative and is not
     * guaranteed unique; as a serialized field, a deserialized record keeps the stored value
     * instead of drawing a new one.
     */
    private final int m_notificationID = RANDOM_NOTIFICATION_ID_SOURCE.nextInt(); // random integer ID for this message
    private int m_confirmationType;
    /**
     * Only incremented by incAuthFailed and read by getConfFailedAuth; nothing in this class
     * resets it or compares it with CONF_MAX_NUMBER_OF_FAILED_AUTH.
     */
    private int m_conf_failed_auth = 0;
    private String m_confPassword;
    private int m_ringToneType = 1;
    private int m_rings = 3600;
    /**
     * Menu labels default to empty strings, so the getMenuYes() and getMenuNo() null checks in the
     * action builders pass unless a caller stores null explicitly.
     */
    private String m_menuAccept = "";
    private String m_menuCancel = "";
    private String m_menuNo = "";
    private String m_menuYes = "";
    private String m_taskID = null;
    private final Vector<Attachment> m_attachments = new Vector<>();
    private String m_location = "";
    private String m_latitude = "";
    private String m_longitude = "";
    private String m_callbackType = null;
    private String m_callbackNumber = null;
    private int m_ResultStatus = 0;
    /**
     * Transient, so it is null after deserialization and no callbacks fire until
     * setMSGRecordInterface is called again; passing null there detaches it.
     */
    private transient MSGRecordInterface m_msgrecordIface = null;

    private String m_sCameraLink = null;
    private int m_iPriority = 0;

    private String m_ClientRingtone = null;
    private int mRingtoneDuration = 0;
    private int mVibrationDuration = 0;
    private int mVolume = 0;
    private int vibrationActive = 1;
    private boolean isRingtoneDurationSet = false;
    private boolean isVibrationDurationSet = false;
    private boolean isVolumeSettingEnabled = false;
    private boolean isOverrideMute = false;
    // custom design
    private String m_themeName = null;
    /**
     * Raw strings as received; the getters turn them into style resource ids or packed color ints,
     * with null giving the medium style, black text or a white background.
     */
    private String m_titleFontSize = null;
    private String m_titleTextColor = null;
    private String m_messageFontSize = null;
    private String m_messageTextColor = null;
    private String m_backgroundColor = null;

    /**
     * Actions a UI can offer for a record; getActions builds a fresh list of them on every call
     * from type, status code and last local response.
     */
    public enum RecordAction {
        ACCEPT,
        ACCEPT_TASK,
        REJECT,
        COMMENT,
        SUSPEND,
        CLOSE_POSITIVE,
        CLOSE_NEGATIVE
    }


    public MSGRecord() {
    }

    /**
     * Copies the response's text and time into a new record of the given type; the response itself
     * is not added to the response list.
     */
    public MSGRecord(int type, MSGResponse msgResponse) {
        super();
        m_type = type;
        m_message = msgResponse.RESPONSE_MSG;
        m_title = "";
        m_timeStamp = msgResponse.RESPONSE_TIME;
    }

    @Override
    public String toString() {
        String strBuf = "ID: " + m_jobID + " " + "Title: " + m_title + " StatusType: " + m_statusType;

        return strBuf;
    }

    // Returns true if no valid end time is set or it has not passed yet
    public boolean isStillValid() {
        // Example: m_timeValid 0 keeps the record valid forever; with m_timeValid 1000 and a
        // current time of 2000 it has expired and getAlarmActions offers nothing.
        if (m_timeValid <= 0) return true;
        if (System.currentTimeMillis() > m_timeValid) return false;
        return true;
    }

    /**
     * Duplicates are detected with MSGResponse.equals; the listener is notified only when a
     * response is actually appended, so a repeated response causes no callback.
     */
    public void addResponseMSG(MSGResponse msgResponse) {
        //--- check for duplicates
        for (MSGResponse storedResponse : getResponseMessages()) {
            if (storedResponse.equals(msgResponse)) {
                Log.i("MCALL", "Ignoring duplicate response:" + msgResponse);
                return;
            }
        }

        //--- add the new response message
        getResponseMessages().add(msgResponse);
        if (m_msgrecordIface != null) {
            m_msgrecordIface.onResponseAdded(msgResponse);
        }
    }

    /**
     * Deduplicates with MSGPositionUpdate.equals like addResponseMSG, but no listener is notified
     * here.
     */
    public void addPositionUpdate(MSGPositionUpdate positionUpdate) {
        //--- check for duplicates
        for (MSGPositionUpdate storedPosition : getPositionUpdates()) {
            if (storedPosition.equals(positionUpdate)) {
                Log.i("MCALL", "Ignoring duplicated position update: " + positionUpdate);
                return;
            }
        }

        //--- add the position update
        getPositionUpdates().add(positionUpdate);
    }

    /**
     * Walks from newest to oldest and returns the first entry that is not an MSGResponseRemote.
     * Example: [local A, local B, remote C] yields B; an empty list or one holding only remote
     * responses yields null.
     */
    public MSGResponse getLastLocalResponse() {
        Vector<MSGResponse> responseMessages = getResponseMessages();
        MSGResponse msgResponse = null;
        if (responseMessages.size() < 1) {
            return msgResponse;
        }

        for (int i = responseMessages.size() - 1; i >= 0; i--) {
            msgResponse = responseMessages.get(i);
            if (!(msgResponse instanceof MSGResponseRemote)) {
                return msgResponse;
            }
        }
        return null;
    }


    /**
     * Local and remote responses both count, and any match returns true, so the scan direction
     * does not change the result; a null status never matches.
     */
    public boolean doesResponseExist(String status) {
        Vector<MSGResponse> responseMessages = getResponseMessages();
        MSGResponse msgResponse = null;

        if (responseMessages.size() > 0) {
            for (int i = responseMessages.size() - 1; i >= 0; i--) {
                msgResponse = responseMessages.get(i);
                if (msgResponse.RESPONSE_STATUS_TYPE.equals(status)) {
                    return true;
                }
            }
        }
        return false;
    }


    public String getTime(Context context) {
        // DateFormat.getTimeFormat follows the device's locale and 12/24-hour setting and prints
        // only the time of day, so the date part of m_timeStamp is not shown.
        return DateFormat.getTimeFormat(context).format(new Date(m_timeStamp));
    }

    public String getJobId() {
        return m_jobID;
    }

    public void setId(String id) {
        m_jobID = id;
    }

    public String getAlarmKey() {
        return m_alarmKEY;
    }

    public void setAlarmKey(String alarmKEY) {
        m_alarmKEY = alarmKEY;
    }

    public int getPrio() {
        return m_iPriority;
    }

    public void setPriority(int prio) {
        m_iPriority = prio;
    }


    public int getEscalationCounter() {
        return m_escalationCounter;
    }

    public void setEscalationCounter(int counter) {
        m_escalationCounter = counter;
    }

    public boolean isUnread() {
        return m_unread;
    }

    public void markAsRead() {
        m_unread = false;
        markAsAcknowledged();
    }

    public void markAsAcknowledged() {
        m_acknowledged = true;
    }

    public boolean isAcknowledged() {
        return m_acknowledged;
    }

    public String getServerName() {
        return m_serverName;
    }

    public void setServerName(String serverName) {
        m_serverName = serverName;
    }

    public long getTimeStamp() {
        return m_timeStamp;
    }

    public void setTimeStamp(long l) {
        m_timeStamp = l;
    }

    public long getClosedTimeStamp() {
        return m_closedTimeStamp;
    }

    public void setClosedTimeStamp(long pClosedTimestamp) {
        m_closedTimeStamp = pClosedTimestamp;
    }

    public int getOpenTaskStatus() {
        return m_openTaskStatus;
    }

    public void setOpenTaskStatus(int pOpenTaskStatus) {
        m_openTaskStatus = pOpenTaskStatus;
    }

    public int getOpenTaskSubStatus() {
        return m_openTaskSubStatus;
    }

    public void setOpenTaskSubStatus(int pOpenTaskSubStatus) {
        m_openTaskSubStatus = pOpenTaskSubStatus;
    }

    public boolean isOpenTaskListItem() {
        return isOpenTaskListItem;
    }

    public void setOpenTaskListItem(boolean pOpenTaskListItem) {
        isOpenTaskListItem = pOpenTaskListItem;
    }

    public Vector<OpenTaskPropertiesModel> getOpenTaskListProperties() {
        return mOpenTaskListProperties;
    }

    public void addOpenTaskListProperty(OpenTaskPropertiesModel pProperty) {
        mOpenTaskListProperties.add(pProperty);
    }

    public Vector<OpenTaskHistoryModel> getOpenTaskListHistories() {
        return mOpenTaskHistories;
    }

    public void addOpenTaskListHistory(OpenTaskHistoryModel pHistory) {
        mOpenTaskHistories.add(pHistory);
    }

    public int getType() {
        return m_type;
    }

    public void setType(int type) {
        this.m_type = type;
    }

    public String getMessage() {
        return m_message;
    }

    public void setMessage(String message) {
        this.m_message = message;
    }

    public Vector<MSGResponse> getResponseMessages() {
        // Lazy recreation keeps callers from getting null when deserialization left the field
        // unset; getPositionUpdates does the same for position updates.
        if (m_responseMessages == null) {
            m_responseMessages = new Vector<MSGResponse>();
        }
        return m_responseMessages;
    }

    public Vector<MSGPositionUpdate> getPositionUpdates() {
        if (m_positionUpdates == null) {
            m_positionUpdates = new Vector<MSGPositionUpdate>();
        }
        return m_positionUpdates;
    }

    public String getTitle() {
        return m_title;
    }

    public void setTitle(String title) {
        this.m_title = title;

    }

    public String getStatusType() {
        // Never returns null: a null status stored through setStatusType becomes "", so the string
        // switches and equals calls in this class do not throw.
        if (m_statusType == null) {
            return "";
        } else {
            return m_statusType;
        }
    }

    public void setStatusType(String statusType) {
        // Each call is logged and, if a listener is attached, reported through onStatusUpdated
        // even when the new value equals the old one.
        m_statusType = statusType;
        Log.i("MCALL", "Changed my (" + m_jobID + ") status to: " + m_statusType);
        if (m_msgrecordIface != null) m_msgrecordIface.onStatusUpdated();
    }

    public int getNotificationID() {
        return m_notificationID;
    }

    public int getRingToneType() {
        return m_ringToneType;
    }

    public void setRingToneType(int alarmType) {
        this.m_ringToneType = alarmType;
    }

    public int getRings() {
        return m_rings;
    }

    public void setRings(int rings) {
        m_rings = rings;
    }

    public String getTaskID() {
        return m_taskID;
    }

    public void setTaskID(String m_taskID) {
        this.m_taskID = m_taskID;
    }

    // Obtenemos el status legible actual del mensaje
    public String getLastStatusAsString(Context context) {
        final String statusType = getStatusType();
        // Codes are matched case-sensitively, so "C" and "c" give different texts. For "UNKNOWN"
        // the last local response decides: RESPONSE_STATUS 1 accepted by the server gives the
        // answered text, 2 gives the same text as "R", anything else the received text. Codes such
        // as "RE" or "NA" are returned verbatim.
        switch (statusType) {
            case "M":
                return context.getString(R.string.detail_status_m);

            case "S":
                return context.getString(R.string.detail_status_s);

            case "C":
                return context.getString(R.string.detail_status_c);

            case "c":
                return context.getString(R.string.detail_status_cc);

            case "R":
                return context.getString(R.string.detail_status_r);

            case "O":
                return context.getString(R.string.detail_status_o);

            case "UNKNOWN":
                if (getLastLocalResponse() != null && getLastLocalResponse().RESPONSE_STATUS == 1 && getLastLocalResponse().SERVER_ACCEPTED) {
                    return context.getString(R.string.detail_status_anserwed);
                } else if (getLastLocalResponse() != null && getLastLocalResponse().RESPONSE_STATUS == 2 && getLastLocalResponse().SERVER_ACCEPTED) {
                    return context.getString(R.string.detail_status_r);
                } else {
                    return context.getString(R.string.detail_status_received);
                }

            default:
                return statusType;
        } // switch
    }

    public int getConfirmationType() {
        return m_confirmationType;
    }

    public void setConfirmationType(int confirmationType) {
        this.m_confirmationType = confirmationType;
    }

    public String getMenuAccept() {
        return m_menuAccept;
    }

    public void setMenuAccept(String menuAccept) {
        m_menuAccept = menuAccept;
    }

    public String getMenuCancel() {
        return m_menuCancel;
    }

    public void setMenuCancel(String menuCancel) {
        m_menuCancel = menuCancel;
    }

    public String getMenuNo() {
        return m_menuNo;
    }

    public void setMenuNo(String menuNo) {
        m_menuNo = menuNo;
    }

    public String getMenuYes() {
        return m_menuYes;
    }

    public void setMenuYes(String menuYes) {
        m_menuYes = menuYes;
    }

    public String getMessageShort() {
        return m_messageShort;
    }

    public void setMessageShort(String messageShort) {
        m_messageShort = messageShort;
    }

    public String getDbEntry() {
        return m_dbEntry;
    }

    public void setDbEntry(String dbEntry) {
        this.m_dbEntry = dbEntry;
    }

    public void setDbEntryEscal(String dbEntryEscal) {
        // Integer.parseInt throws NumberFormatException for null or non-numeric text and the old
        // value stays; "2" makes isEscalation true, while "0" or "-1" keep it false.
        m_dbEntryEscal = Integer.parseInt(dbEntryEscal);
    }

    public boolean isEscalation() {
        if (m_dbEntryEscal > 0) {
            return true;
        }
        return false;
    }

    public long getValidEndTimeStamp() {
        return m_timeValid;
    }

    public void setValidEndTimeStamp(long timeStamp) {
        this.m_timeValid = timeStamp;
    }

    public void incAuthFailed() {
        m_conf_failed_auth++;
    }

    public int getConfFailedAuth() {
        return m_conf_failed_auth;
    }


    public void addAttachment(Attachment attachment) {
        // Attachments are unique by fileId, compared with Objects.equals, so two attachments with
        // a null fileId also count as duplicates; the one stored first is kept.
        for (Attachment attachmentInArray : m_attachments) {
            if (Objects.equals(attachmentInArray.fileId, attachment.fileId)) {
                Log.i("MCALL", "NOT adding attachment with fileID " + attachmentInArray.fileId + ": An attachment with the same fileID is already present.");
                return;
            }
        }
        m_attachments.add(attachment);
    }

    public int getNumberOfAttachments() {
        return m_attachments.size();
    }

    public Vector<Attachment> getAttachments() {
        // Returns the live vector, so additions made directly on it skip the fileId check in
        // addAttachment.
        return m_attachments;
    }

    public String getLocation() {
        return m_location;
    }

    public void setLocation(String location) {
        m_location = location;
    }

    public String getLatitude() {
        return m_latitude;
    }

    public void setLatitude(String latitude) {
        m_latitude = latitude;
    }

    public String getLongitude() {
        return m_longitude;
    }

    public void setLongitude(String longitude) {
        m_longitude = longitude;
    }

    public String getCallbackNumber() {
        return m_callbackNumber;
    }

    public void setCallbackNumber(String callbackNumber) {
        m_callbackNumber = callbackNumber;
    }

    public String getCallbackType() {
        return m_callbackType;
    }

    public void setCallbackType(String callbackType) {
        m_callbackType = callbackType;
    }

    public void setMSGRecordInterface(MSGRecordInterface msgrecordIface) {
        m_msgrecordIface = msgrecordIface;
    }

    public boolean hasUnreadReport() {
        return m_bUnreadReport;
    }

    public void setReportToRead(boolean isUnread) {
        // The argument is stored as is: true marks the report as unread, false as read.
        m_bUnreadReport = isUnread;
    }

    public int getResultStatus(){
        return m_ResultStatus;
    }

    public void setResultStatus(int pResultStatus){
        this.m_ResultStatus = pResultStatus;
    }

    public String getCameraLink() {
        return m_sCameraLink;
    }

    public void setCameraLink(String sLink) {
        m_sCameraLink = sLink;
    }

    public String getClientRingtone() {
        return m_ClientRingtone;
    }

    public void setClientRingtone(String clientRingtone) {
        this.m_ClientRingtone = clientRingtone;
    }


    public int getRingtoneDuration() {
        return mRingtoneDuration;
    }

    public void setRingtoneDuration(int clientRingtoneDuration) {
        this.mRingtoneDuration = clientRingtoneDuration;
    }

    public int getVibrationDuration() {
        return mVibrationDuration;
    }

    public void setVibrationDuration(int vibrationDuration) {
        this.mVibrationDuration = vibrationDuration;
    }

    public int getVibrationActive() {
        return vibrationActive;
    }

    public void setVibrationActive(int vibrationActive) {
        this.vibrationActive = vibrationActive;
    }


    public boolean isRingtoneDurationSet() {
        return isRingtoneDurationSet;
    }

    public void setIsRingtoneDurationSet(boolean isRingtoneDurationSet) {
        this.isRingtoneDurationSet = isRingtoneDurationSet;
    }

    public boolean isVibrationDurationSet() {
        return isVibrationDurationSet;
    }

    public void setIsVibrationDurationSet(boolean isVibrationDurationSet) {
        this.isVibrationDurationSet = isVibrationDurationSet;
    }

    public int getVolume() {
        return mVolume;
    }

    public void setVolume(int pVolume) {
        this.mVolume = pVolume;
    }

    public boolean isVolumeSettingEnabled() {
        return isVolumeSettingEnabled;
    }

    public void setVolumeSettingEnabled(boolean pVolumeSettingEnabled) {
        this.isVolumeSettingEnabled = pVolumeSettingEnabled;
    }

    public boolean isOverrideMute() {
        return isOverrideMute;
    }

    public void setOverrideMute(boolean pOverrideMute) {
        this.isOverrideMute = pOverrideMute;
    }

    // custom design
    private int makeAndroidColor(String color) {
        // Example: "FF0000" is parsed as "#FF0000" and "#00FF00" unchanged; Color.parseColor
        // throws IllegalArgumentException for text it cannot parse, and that exception reaches the
        // callers of the color getters.
        if (color.contains("#")) {
            return Color.parseColor(color);
        } else {
            return Color.parseColor("#" + color);
        }
    }

    private int makeAndroidFontSize(String fontsize) {
        // Returns a style resource id rather than a size: "large" or "small" in any letter case
        // select those styles, and null, empty or any other text gives the medium style.
        if (fontsize == null || fontsize.isEmpty()) {
            return R.style.MSGRecordTextAppearanceMedium;
        }
        if (fontsize.equalsIgnoreCase("large")) {
            return R.style.MSGRecordTextAppearanceLarge;
        }
        if (fontsize.equalsIgnoreCase("small")) {
            return R.style.MSGRecordTextAppearanceSmall;
        }
        return R.style.MSGRecordTextAppearanceMedium;
    }

    public String getThemeName() {
        return m_themeName;
    }

    public void setThemeName(String m_themeName) {
        this.m_themeName = m_themeName;
    }


    public int getTitleFontSize() {
        return makeAndroidFontSize(m_titleFontSize);
    }

    public void setTitleFontSize(String titleFontSize) {
        m_titleFontSize = titleFontSize;
    }

    public int getTitleTextColor() {
        if (m_titleTextColor == null) {
            return Color.BLACK;
        } else {
            return makeAndroidColor(m_titleTextColor);
        }
    }

    public void setTitleTextColor(String titleTextColor) {
        m_titleTextColor = titleTextColor;
    }

    public int getMessageFontSize() {
        return makeAndroidFontSize(m_messageFontSize);
    }

    public void setMessageFontSize(String messageFontSize) {
        m_messageFontSize = messageFontSize;
    }

    public int getMessageTextColor() {
        if (m_messageTextColor == null) {
            return Color.BLACK;
        } else {
            return makeAndroidColor(m_messageTextColor);
        }
    }

    public void setMessageTextColor(String messageTextColor) {
        m_messageTextColor = messageTextColor;
    }

    public int getBackgroundColor() {
        if (m_backgroundColor == null) {
            return Color.WHITE;
        } else {
            return makeAndroidColor(m_backgroundColor);
        }
    }

    public void setBackgroundColor(String backgroundColor) {
        m_backgroundColor = backgroundColor;
    }

    public int getStatusIconResource(SharedPreferences preferences) {
        // Checks run in a fixed order: report type first, then open tasks through their own
        // method, then unread records by type, and only read records look at the status code. So
        // an unread alarm shows alert_n whatever its status. The EnableSpecialFeatures preference
        // switches some task icons to accepted_n.
        if (getType() == TYPE_REPORT) {
            return R.drawable.agenda_big;
        } else if (getType() == TYPE_OPEN_TASK) {
            return getOpenTaskStatusIcon(preferences);
        } else if (isUnread()) {
            if (getType() == TYPE_ALARM) {
                return R.drawable.alert_n;
            } else if (getType() == TYPE_TASK) {
                return R.drawable.task_small_n;
            } else {
                return R.drawable.email_opened;
            }
        } else {
            if (getStatusType().equals("c")) {
                return R.drawable.close_negative;
            } else if (getStatusType().equals("C")) {
                return R.drawable.close_positive;
            } else if (getStatusType().equals("O")) {
                // The preference only changes TYPE_TASK here; alarms and the remaining types show
                // accepted_n either way.
                final boolean enableSpecialFeatures = preferences.getBoolean("EnableSpecialFeatures", false);
                if (getType() == TYPE_ALARM) {
                    return R.drawable.accepted_n;
                } else if (getType() == TYPE_TASK) {
                    if (enableSpecialFeatures) {
                        return R.drawable.accepted_n;
                    } else {
                        return R.drawable.running;
                    }
                } else {
                    return R.drawable.accepted_n;
                }
            } else if (getStatusType().equals("M")) {
                return R.drawable.remark;
            } else if (getStatusType().equals("S")) {
                return R.drawable.suspended;
            } else if (getStatusType().equals("R")) {
                return R.drawable.rejected_n;
            } else if (getStatusType().equals("NA")) {
                return R.drawable.noanswer_n;
            } else if (getStatusType().equals("UNKNOWN")) {
                // As in getLastStatusAsString, only a server-accepted local response with
                // RESPONSE_STATUS 1 or 2 changes the icon; otherwise email_opened is used.
                if (getLastLocalResponse() != null && getLastLocalResponse().RESPONSE_STATUS == 1 && getLastLocalResponse().SERVER_ACCEPTED) {
                    final boolean enableSpecialFeatures = preferences.getBoolean("EnableSpecialFeatures", false);
                    if (enableSpecialFeatures) {
                        return R.drawable.accepted_n;
                    } else {
                        return R.drawable.readmore_n;
                    }
                } else if (getLastLocalResponse() != null && getLastLocalResponse().RESPONSE_STATUS == 2 && getLastLocalResponse().SERVER_ACCEPTED) {
                    return R.drawable.rejected_n;
                } else {
                    return R.drawable.email_opened;
                }
            } else {
                return R.drawable.email_opened;
            }
        }
    }

    private int getOpenTaskStatusIcon(SharedPreferences preferences) {
        // Used only for TYPE_OPEN_TASK and ignores the unread flag; codes not listed, including
        // "UNKNOWN" and "NA", are logged as errors and get email_opened.
        switch (getStatusType()) {
            case "M":
                return R.drawable.remark;

            case "O":
                return R.drawable.accepted_n;

            case "R":
                return R.drawable.rejected_n;

            case "S":
                return R.drawable.suspended;

            case "C":
                return R.drawable.close_positive;

            case "c":
                return R.drawable.close_negative;
            
            case "RE":
                // For "RE" the local user's own history entry decides first: its ACCEPTED or
                // REJECTED sub-status gives the matching icon, any other sub-status alert_small_n.
                final Vector<OpenTaskHistoryModel> openTaskListHistories = getOpenTaskListHistories();
                final OpenTaskHistoryModel historyEntryOfLocalUser = getHistoryEntryForLocalUser(preferences, openTaskListHistories);
                if (historyEntryOfLocalUser != null) {
                    switch (historyEntryOfLocalUser.getSubstatus()) {
                        case SUB_STATUS_ACCEPTED:
                            return R.drawable.accepted_n;

                        case SUB_STATUS_REJECTED:
                            return R.drawable.rejected_n;

                        default:
                            return R.drawable.alert_small_n;
                    } // end switch
                } else {
                    // check for entries of others that were accepted or completed
                    boolean hasOpenTasksFromOthers = false;
                    // Without an own entry, any history entry with sub-status ACCEPTED or
                    // COMPLETED yields close_positive; the OR keeps the flag true once set.
                    // Example: sub-statuses [1, 5] give close_positive, [1, 3] give alert_small_n.
                    for (OpenTaskHistoryModel history : openTaskListHistories) {
                        hasOpenTasksFromOthers |= history.getSubstatus() == SUB_STATUS_ACCEPTED;
                        hasOpenTasksFromOthers |= history.getSubstatus() == SUB_STATUS_COMPLETED;
                    } // end for
                    if (hasOpenTasksFromOthers)
                        return R.drawable.close_positive;
                    else
                        return R.drawable.alert_small_n;
                }

            default:
                Log.e("MCALL", "Missing case, can not give icon for status type " + getStatusType());
                return R.drawable.email_opened;
        } // end switch
    }

    /**
     * Gets the history entry of the currently logged in user.
     *
     * @param pPreferences Preferences to get the username from
     * @param pHistories Histories to find the user in
     * @return null if the specified Histories contain no history entry of the local user, a models.OpenTaskHistoryModel of the local user's entry otherwise
     */
    private OpenTaskHistoryModel getHistoryEntryForLocalUser(SharedPreferences pPreferences, Vector<OpenTaskHistoryModel> pHistories) {
        // An empty or missing account name returns null without scanning; otherwise the first
        // history whose actor equals the name exactly, case included, is returned.
        final String accountName = pPreferences.getString("ACCOUNT_NAME_KEY", "");
        if (accountName != null && !TextUtils.isEmpty(accountName)) {
            for (OpenTaskHistoryModel history : pHistories) {
                if (accountName.equals(history.getActor())) {
                    return history;
                }
            }
        }
        return null;
    }

    public String getShortMessage() {
        final String message = getMessage();
        // Example: a 45-character message gives its first 30 characters plus "..." (33
        // characters); a message of exactly 30 characters is returned unchanged.
        if (message.length() > 30) {
            return getMessage().substring(0, 30) + "...";
        } else {
            return getMessage();
        }
    }

    public ArrayList<RecordAction> getActions() {
        // Each branch returns a new list, so callers may modify the result without affecting the
        // record.
        if (getType() == TYPE_ALARM) {
            return getAlarmActions();
        } else if (getType() == TYPE_TASK) {
            return getTaskActions();
        } else if (getType() == TYPE_OPEN_TASK) {
            return getOpenTaskActions();
        } else {
            return new ArrayList<>();
        }
    }

    private ArrayList<RecordAction> getOpenTaskActions() {
        ArrayList<RecordAction> actions = new ArrayList<>();
        // Any m_openTaskStatus other than OPEN_TASK_STATUS_CLOSED counts as open here.
        boolean isClosed = getOpenTaskStatus() == OPEN_TASK_STATUS_CLOSED;
        if (isClosed) {
            actions.add(RecordAction.COMMENT);
            return actions;
        }

        // Status comparisons in this method ignore case. In the "UNKNOWN" state only
        // RESPONSE_STATUS is checked, not SERVER_ACCEPTED as in the task and alarm builders: 1
        // offers ACCEPT and REJECT as the menu labels allow, 2 only COMMENT, any other value
        // nothing.
        if (getStatusType().equalsIgnoreCase("UNKNOWN")) {
            MSGResponse lastLocalResponse = getLastLocalResponse();
            if (lastLocalResponse == null) {
                Log.w("MCALL", "In UNKNOWN state despite no last local response!");
                return actions;
            } else {
                if (lastLocalResponse.RESPONSE_STATUS == 1) {
                    if (getMenuYes() != null) {
                        actions.add(RecordAction.ACCEPT);
                    }
                    if (getMenuNo() != null) {
                        actions.add(RecordAction.REJECT);
                    }
                } else if (lastLocalResponse.RESPONSE_STATUS == 2) {
                    actions.add(RecordAction.COMMENT);
                }
            }
        } else {
            // "R" or "O" allow only comments; any other code, for example "RE" or "M", offers
            // ACCEPT, REJECT and COMMENT.
            if (getStatusType().equalsIgnoreCase("R") || (getStatusType().equalsIgnoreCase("O"))) {
                actions.add(RecordAction.COMMENT);
            } else {
                actions.add(RecordAction.ACCEPT);

                actions.add(RecordAction.REJECT);

                actions.add(RecordAction.COMMENT);
            }
        }
        return actions;
    }

    private ArrayList<RecordAction> getTaskActions() {
        ArrayList<RecordAction> actions = new ArrayList<>();

        // In the "UNKNOWN" state a server-accepted local response with status 1 offers ACCEPT_TASK
        // and REJECT as the menu labels allow, status 2 offers both unconditionally, and anything
        // else offers nothing.
        if (getStatusType().equalsIgnoreCase("UNKNOWN")) {
            if (getLastLocalResponse() != null && getLastLocalResponse().RESPONSE_STATUS == 1
                    && getLastLocalResponse().SERVER_ACCEPTED) {
                if (getMenuYes() != null) {
                    actions.add(RecordAction.ACCEPT_TASK);
                }

                if (getMenuNo() != null) {
                    actions.add(RecordAction.REJECT);
                }
            } else if (getLastLocalResponse() != null && getLastLocalResponse().RESPONSE_STATUS == 2
                    && getLastLocalResponse().SERVER_ACCEPTED) {
                actions.add(RecordAction.ACCEPT_TASK);

                actions.add(RecordAction.REJECT);
            }
        } else if (getStatusType().equalsIgnoreCase("NA")) {
            actions.add(RecordAction.COMMENT);
        } else {
            // "O" offers SUSPEND, COMMENT and both closing actions; "S" offers ACCEPT_TASK and
            // COMMENT; "C" or "c" only COMMENT; "RE" ACCEPT_TASK and REJECT; any remaining code
            // only COMMENT.
            if (getStatusType().equalsIgnoreCase("O")) {
                actions.add(RecordAction.SUSPEND);

                actions.add(RecordAction.COMMENT);

                actions.add(RecordAction.CLOSE_POSITIVE);
                actions.add(RecordAction.CLOSE_NEGATIVE);
            } else if (getStatusType().equalsIgnoreCase("S")) {
                actions.add(RecordAction.ACCEPT_TASK);

                actions.add(RecordAction.COMMENT);
            } else if (getStatusType().equalsIgnoreCase("C") || getStatusType().equalsIgnoreCase("c")) {
                actions.add(RecordAction.COMMENT);
            } else {
                if (getStatusType().equalsIgnoreCase("RE")) {
                    actions.add(RecordAction.ACCEPT_TASK);
                    actions.add(RecordAction.REJECT);
                } else {
                    actions.add(RecordAction.COMMENT);

                }
            }
        }

        return actions;
    }


    public boolean isUnAnswered() {
        // True for "RE" and "UNKNOWN" in any letter case; a null status, returned as "", counts as
        // answered.
        return getStatusType().equalsIgnoreCase("RE") || getStatusType().equalsIgnoreCase("UNKNOWN");
    }

    private ArrayList<RecordAction> getAlarmActions() {
        ArrayList<RecordAction> actions = new ArrayList<>();

        // An expired alarm offers no actions, whatever its status.
        if (!isStillValid()) {
            return actions;
        }

        // "UNKNOWN" with a server-accepted local response gives ACCEPT and REJECT per menu labels
        // for status 1, or COMMENT for status 2; "RE" gives ACCEPT and REJECT; every other status,
        // for example "O", gives an empty list.
        if (getStatusType().equalsIgnoreCase("UNKNOWN")) {
            if (getLastLocalResponse() != null && getLastLocalResponse().RESPONSE_STATUS == 1
                    && getLastLocalResponse().SERVER_ACCEPTED) {
                if (getMenuYes() != null) {
                    actions.add(RecordAction.ACCEPT);
                }

                if (getMenuNo() != null) {
                    actions.add(RecordAction.REJECT);
                }
            } else if (getLastLocalResponse() != null && getLastLocalResponse().RESPONSE_STATUS == 2
                    && getLastLocalResponse().SERVER_ACCEPTED) {
                actions.add(RecordAction.COMMENT);
            }
        } else if (getStatusType().equalsIgnoreCase("RE")) {
            actions.add(RecordAction.ACCEPT);
            actions.add(RecordAction.REJECT);
        }

        return actions;
    }


    // Stub methods, apart from the confirmation password
    public int getPersonID() {
        // Always -1.
        return -1;
    }

    public String getConf_id() {
        // Returns the password stored by setConf_password; null until it is set.
        return m_confPassword;
    }

    public void setConf_password(String pwd) {
        m_confPassword = pwd;
    }

    /**
     * Ignores its argument; this method and the auto-testing setters below change no state.
     */
    public void setConfirmationShowAfter(int iShowAfterTimes) {
    }

    public void setAutoTesting() {
    }

    public void setAcceptAutoTesting() {
    }

    public void setRejectAutoTesting() {
    }

    public void setDelayAutoTesting(int iDelaySeconds) {
    }

}
