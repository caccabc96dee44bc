/*
 * Wraps one list entry as either a received record or a launched alarm. The type is fixed at
 * creation by the two factory methods, each of which sets only the matching field and leaves the
 * other null. The static comparisons serve the adapter's DiffUtil callback: identity is the
 * notification ID for records and the alarm ID for launched alarms, and rows of different types
 * never match.
 */
package at.newvoice.mobicall.ui.records;

import at.newvoice.mobicall.alarmLaunching.LaunchedAlarm;
import at.newvoice.mobicall.records.MSGRecord;

/**
 * Items encompassed in MainRecordsListAdapter.
 * Note that we differentiate between two different types:
 *  - Received Alarms/Tasks
 *  - self-launched "Alarms"
 */
class MainRecordsRow {
    protected enum RowType {
        RECORD,
        LAUNCHED_ALARM
    }

    MSGRecord record; // nullable - type-dependent
    LaunchedAlarm alarm; // nullable - type-dependent
    final RowType type;

    private MainRecordsRow(RowType type) {
        this.type = type;
    }

    public static MainRecordsRow createRecordRow(MSGRecord record) {
        MainRecordsRow row = new MainRecordsRow(RowType.RECORD);
        row.record = record;
        return row;
    }

    public static MainRecordsRow createLaunchedAlarmRow(LaunchedAlarm alarm) {
        MainRecordsRow row = new MainRecordsRow(RowType.LAUNCHED_ALARM);
        row.alarm = alarm;
        return row;
    }

    public static boolean isSameItem(MainRecordsRow a, MainRecordsRow b) {
        if (a.type != b.type) {
            return false;
        }
        if (a.type == RowType.RECORD) {
            return a.record.getNotificationID() == b.record.getNotificationID();
        } else {
            // launched alarms
            return a.alarm.id.equals(b.alarm.id);
        }
    }

    /**
     * Returns false even for the same item, so DiffUtil never treats a matched row as unchanged
     * and always rebinds it.
     */
    public static boolean isSameContent(MainRecordsRow a, MainRecordsRow b) {
        if (!isSameItem(a, b))
            return false;
        return false;
    }
}
