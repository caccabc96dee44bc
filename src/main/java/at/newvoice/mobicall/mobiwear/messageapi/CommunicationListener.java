/*
 * Receives objects decoded from phone data items: new alarms, updated alarms and whole record
 * batches.
 */
package at.newvoice.mobicall.mobiwear.messageapi;

import at.newvoice.mobicall.file.FileSerialized;
import at.newvoice.mobicall.records.MSGRecord;

public interface CommunicationListener {
    void onIncomingAlarm(MSGRecord record);
    void onAlarmUpdated(MSGRecord record);
    void onRecordsReceived(FileSerialized records);
}
