/*
 * Per-job callbacks for stored attachment files and updated records of that job.
 */
package at.newvoice.mobicall.mobiwear.messageapi;

import at.newvoice.mobicall.records.MSGRecord;

public interface MSGRecordListener {
    void onIncomingAttachment(int position, String path);
    void onRecordUpdated(MSGRecord r);
}
