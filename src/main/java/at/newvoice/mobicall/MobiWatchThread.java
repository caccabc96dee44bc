/*
 * A background thread polls a queue of message records and stops watching each one once it no
 * longer needs it. A record is expired with a no-answer response once its validity runs out. Other
 * threads enqueue records through addRecordToMonitor. run scans the queue every second while it
 * holds records and every four seconds while it is empty. stopThisThread sets a volatile flag that
 * the loop checks before each pass.
 */
package at.newvoice.mobicall;

import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.records.MSGResponse;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.Utils;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MobiWatchThread extends Thread
{
	/**
	 * Volatile so that the polling thread sees a stop requested from another thread.
	 */
	private volatile boolean m_stopMe = false;
	/**
	 * A concurrent queue lets records be added while run iterates, and its iterator supports
	 * remove.
	 */
	private final ConcurrentLinkedQueue<MSGRecord> m_monitoredRecords = new ConcurrentLinkedQueue<>();
	private final NApplication m_application;

	public MobiWatchThread(NApplication application)
	{
		this.setName("MobiWatch");
		m_application = application;
		this.setPriority(Thread.MAX_PRIORITY);
	}

	@Override
	public void run()
	{
		try {
			while (!m_stopMe) {

				if (this.hasRecords()) {
					Iterator<MSGRecord> it = m_monitoredRecords.iterator();
					while (it.hasNext()) {
						MSGRecord record = it.next();
						MSGResponse lastLocalResponse = record.getLastLocalResponse();
						String status_type = lastLocalResponse.RESPONSE_STATUS_TYPE;
						// A record whose status type is anything other than UNKNOWN is dropped at
						// once.
						if (status_type.equalsIgnoreCase("UNKNOWN")) {
							int callstatus = lastLocalResponse.RESPONSE_STATUS;

							// Records in these states stay monitored until they expire
							if (callstatus == 1 || callstatus == 3 || callstatus == -1) {
								// An expired record gets a no-answer response (status 4), is marked read,
								// set to "NA" and saved, broadcasts NV_MSG_NOT_VALID_ANYMORE and is
								// removed. A still-valid one stays for the next pass.
								if (!record.isStillValid()) {
									MSGResponse rsp = new MSGResponse();
									rsp.RESPONSE_STATUS = 4;
									rsp.RESPONSE_TIME = System.currentTimeMillis();
									rsp.DELIVERED = true;
									record.markAsRead();
									record.addResponseMSG(rsp);
									record.setStatusType("NA");
									m_application.saveFiles();
									L.e("WATCH", "Message " + record.getJobId() + " not valid anymore");
									Utils.broadCastAction("NV_MSG_NOT_VALID_ANYMORE");
									it.remove();
								}
								continue;
							}

							// For example, an UNKNOWN record with status 2 is logged here and then
							// removed below.
							L.d("WATCH", "Remove " + record.getJobId() + " response status " + callstatus);

						} else {
							L.d("WATCH", "Remove " + record.getJobId() + " status " + status_type);
						}
						it.remove();
					}
					// The scan runs again after one second while records remain.
					Thread.sleep(1000);
					continue;
				}
				Thread.sleep(4000);

			}
		} catch (Exception e) {
			// Any exception, including an interrupt during sleep, ends the loop and the thread
			// after it is logged.
			L.e(e);
		}
	}

	private boolean hasRecords()
	{
		return !m_monitoredRecords.isEmpty();
	}

	public void addRecordToMonitor(MSGRecord record)
	{
		L.d("WATCH", "Added record to Monitor with alarm ref " + record.getJobId());
		m_monitoredRecords.add(record);
	}

	public void stopThisThread()
	{
		// The loop ends at its next check, which may come up to four seconds later if the thread
		// is sleeping.
		m_stopMe = true;
	}
}
