/*
 * Callback for listeners told when a response is added or a status changes.
 */
package at.newvoice.mobicall.records;

public interface MSGRecordInterface {
    void onResponseAdded(MSGResponse response);
    void onStatusUpdated();
}
