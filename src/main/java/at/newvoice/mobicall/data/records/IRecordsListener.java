/*
 * Callbacks for a newly arrived record and for any change to the records.
 */
package at.newvoice.mobicall.data.records;

import at.newvoice.mobicall.records.MSGRecord;

public interface IRecordsListener {
	void onNewRecord(MSGRecord record);

	void onRecordsChanged();
}
