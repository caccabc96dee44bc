/*
 * Background thread that watches messages waiting for an answer and closes any that expire. Other
 * threads hand records in through addRecordToMonitor; the loop checks them every second while
 * there are any and every four seconds when there are none. A record is dropped as soon as its
 * status type is no longer UNKNOWN or its last response status is not 1, 3 or -1. When a watched
 * record stops being valid, it gets a status 4 response and status type "NA", the files are saved,
 * and broadcasts announce the change.
 */
package at.newvoice.mobicall;

import android.content.Intent;

import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.records.MSGResponse;

import ch.newvoice.mobicall.log.Log;
import ch.newvoice.mobicall.util.Utils;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MobiWatch extends Thread {

    /**
     * Volatile so that a stop requested from another thread is seen by the loop; it is checked
     * once per pass, so stopping can take up to one sleep of four seconds.
     */
    private volatile boolean m_stopMe = false;
    private NApplication m_application;

    /**
     * Concurrent queue, so records can be added while the loop iterates, and its iterator supports
     * remove.
     */
    private ConcurrentLinkedQueue<MSGRecord> m_monitoredRecords = new ConcurrentLinkedQueue<>();

    public MobiWatch(NApplication nApplication) {
        setName("MobiWatch");
        m_application = nApplication;
        setPriority(Thread.MAX_PRIORITY);
    }

    @Override
    public void run() {

        try {
            while (!m_stopMe) {
                if (hasRecords()) {
                    Iterator<MSGRecord> records = m_monitoredRecords.iterator();
                    while (records.hasNext()) {
                        MSGRecord record = records.next();
                        // Status type is compared ignoring case, so "unknown" also counts as
                        // UNKNOWN.
                        String status = record.getLastLocalResponse().RESPONSE_STATUS_TYPE;
                        if (status.equalsIgnoreCase("UNKNOWN")) {
                            int lastResponseState = record.getLastLocalResponse().RESPONSE_STATUS;
                            // Only records whose last response status is 1, 3 or -1 stay monitored
                            if (lastResponseState == 1
                                    || lastResponseState == 3
                                    || lastResponseState == -1) {
                                // Validity is decided by the record itself; while it is still
                                // valid the record stays in the queue and is checked again on the
                                // next pass.
                                if (!record.isStillValid()) {
                                    MSGResponse rsp = new MSGResponse();
                                    // The response added when time runs out has status 4 and the
                                    // current time, and is marked delivered.
                                    rsp.RESPONSE_STATUS = 4;
                                    rsp.RESPONSE_TIME = System.currentTimeMillis();
                                    rsp.DELIVERED = true;
                                    record.markAsRead();
                                    record.addResponseMSG(rsp);
                                    // time-up is the record's own isStillValid() now
                                    record.setStatusType("NA");
                                    // Saving happens before the broadcasts, so receivers that
                                    // reload the message see the stored state.
                                    m_application.saveFiles();
                                    m_application.sendBroadcast(new Intent("at.newvoice.mobicall.NEW_MESSGE"));
                                    Log.e("WATCH", "Message " + record.getJobId() + " not valid anymore");
                                    Utils.broadCastAction("NV_MSG_NOT_VALID_ANYMORE");
                                    // Removed through the iterator so the queue is not changed
                                    // outside it during the loop.
                                    records.remove();
                                }
                            } else {
                                Log.d("WATCH", "Remove " + record.getJobId() + " response status " + lastResponseState);
                                records.remove();
                            }
                        } else {
                            Log.d("WATCH", "Remove " + record.getJobId() + " status " + status);
                            records.remove();
                        }
                    }
                    // One-second rhythm while records are watched, so an expiry is noticed at most
                    // about a second late.
                    Thread.sleep(1 * 1000);
                } else {
                    // Ruhemodus (Thread sleep)
                    Thread.sleep(4 * 1000);
                }
            }
        } catch (Exception e) {
            // Any exception, including an interrupt during sleep, ends the loop and so the thread;
            // records still in the queue are no longer watched.
            e.printStackTrace();
            e.printStackTrace(ch.newvoice.mobicall.log.Log.out);
        }
    }

    private boolean hasRecords() {
        return !m_monitoredRecords.isEmpty();
    }

    /**
     * Can be called from any thread; adding the same record twice makes it appear twice in the
     * queue.
     */
    public void addRecordToMonitor(MSGRecord record) {
        Log.d("WATCH", "Added record to Monitor with alarm ref " + record.getJobId());
        m_monitoredRecords.add(record);
    }

    /**
     * Only sets the flag; the thread finishes once the loop next checks it.
     */
    public void StopThisThread() {
        m_stopMe = true;
    }
}
