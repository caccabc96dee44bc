package at.newvoice.mobicall.ui.records;

import at.newvoice.mobicall.records.MSGRecord;

/**
 * We've been tapped on a alarm.
 */
interface IOnRecordClickListener {
    /**
     * isEscalation is true when the tap came from the escalations view rather than the root list.
     */
    void onRecordClicked(MSGRecord record, boolean isEscalation);
}
