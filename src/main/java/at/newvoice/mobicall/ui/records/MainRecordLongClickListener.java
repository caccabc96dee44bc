/*
 * Handles a long press on a record in the records list, and only unread records open a question
 * dialog that shows the job ID, title and message. Confirming acknowledges the record through the
 * records owner. If the record is still valid, confirming also adds a response whose shape depends
 * on the confirmation type, saves files and queues the record for sending, then opens
 * DetailActivity. Cancelling rejects the record, sends an escalation refresh broadcast for
 * escalations, and clears the notification. The close icon and both buttons dismiss the dialog.
 */
package at.newvoice.mobicall.ui.records;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.records.MSGResponse;
import at.newvoice.mobicall.ui.details.DetailActivity;

import ch.newvoice.mobicall.log.L;

/**
 * We've longpressed an record. We should ask the user to aknoledge and answer the alarm.
 *
 */
public class MainRecordLongClickListener {

    /**
     * Taken from the activity once in the constructor, and checked for null before each cancel
     * call.
     */
    private final NotificationManager notificationManager;
    private final RecordsActivity recordsActivity;

    public MainRecordLongClickListener(RecordsActivity recordsActivity) {
        this.recordsActivity = recordsActivity;
        notificationManager = (NotificationManager) recordsActivity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Read records are ignored here, so nothing appears, although the view holder still reports
     * the long press as consumed.
     */
    void onRecordLongClicked(MSGRecord record) {
        L.h("LONG Tapped on record in list "+record);
        if (record.isUnread()) {
            showAcknowledgeRecordDialog(record);
        }
    }

    private void showAcknowledgeRecordDialog(final MSGRecord record) {
        // The message has three lines, job ID, title and message text, each after its localized
        // label.
        String msg = recordsActivity.getString(R.string.dialog_answer_alarm_job_ID) + " " + record.getJobId() + "\n";
        msg +=  recordsActivity.getString(R.string.open_task_item_title)+" " + record.getTitle() + "\n";
        msg += recordsActivity.getString(R.string.detail_response_dialog_message)+" " + record.getMessage();


        final ADialog openTaskDialog = new ADialog(recordsActivity);
        openTaskDialog.setTitle(recordsActivity.getString(R.string.dialog_answer_alarm_title));
        openTaskDialog.setMessage(msg);
        openTaskDialog.setType(ADialog.Type.question);
        openTaskDialog.setIcon(R.drawable.alert);
        openTaskDialog.setButtonTopRight(R.drawable.close_x, v -> openTaskDialog.dismiss()
        );
        openTaskDialog.setButton(recordsActivity.getString(R.string.alarmortask_yes), v -> {
            // Acknowledging happens before the validity check, so an expired record is still
            // acknowledged and opened in the details screen, just without a response.
            NApplication.CONTEXT.getRecordsOwner().acknowledgeAlarm(record);
            if (record.isStillValid()) {
                // Confirmation type 0 gets a response with status 1, status type "O", an empty
                // message and the current time, and it is queued even with no service. Any other
                // type is answered only when NReceiver holds a service, with a delivered response
                // and the record marked read first.
                if (record.getConfirmationType() == 0) {
                    MSGResponse response2 = new MSGResponse();
                    response2.RESPONSE_MSG = "";
                    response2.RESPONSE_STATUS = 1;
                    response2.RESPONSE_TIME = System.currentTimeMillis();
                    response2.RESPONSE_STATUS_TYPE = "O";
                    record.addResponseMSG(response2);

                    // save queues
                    NApplication.CONTEXT.saveFiles();

                    // Files are saved right after the response is added and before the record
                    // joins the outgoing queue.
                    sendResponseToServer(record);
                } else {
                    if (NReceiver.getMobiService() != null) {
                        MSGResponse response1 = new MSGResponse();
                        response1.RESPONSE_STATUS = 1;
                        response1.RESPONSE_TIME = System.currentTimeMillis();
                        response1.DELIVERED = true;
                        record.markAsRead();
                        record.addResponseMSG(response1);

                        // save queues
                        NApplication.CONTEXT.saveFiles();

                        sendResponseToServer(record);
                    }
                }

            }

            // Move to DetailActivity

            Intent detailActivityIntent = new Intent(recordsActivity, DetailActivity.class);
            // DetailActivity gets the record's notification ID under the key MSGRESPONSE, not the
            // record itself.
            detailActivityIntent.putExtra("MSGRESPONSE", record.getNotificationID());
            recordsActivity.startActivity(detailActivityIntent);
            // Marking read here covers every confirm path, including the one that skipped the
            // response.
            record.markAsRead();
            if (notificationManager != null)
                notificationManager.cancel(record.getNotificationID());
            openTaskDialog.dismiss();
        });
        openTaskDialog.setButton3(recordsActivity.getString(R.string.alarmortask_cancel), v -> {
            // Only escalations trigger the refresh broadcast, and setPackage limits it to this
            // app's own package.
            NApplication.CONTEXT.getRecordsOwner().respondWithRejection(record);

            if (record.isEscalation()) {
                Intent intnt = new Intent("NV_MESAGE_RECORDS_REFRESH_ESCALATIONS");
                intnt.setPackage(NApplication.CONTEXT.getPackageName());
                recordsActivity.sendBroadcast(intnt);
            }
            if (notificationManager != null)
                notificationManager.cancel(record.getNotificationID());
            openTaskDialog.dismiss();
        });
        openTaskDialog.show();
    }

    /**
     * The record always enters the shared outgoing queue. Sending starts only if NReceiver
     * currently holds a MobiService, otherwise the record waits in the queue.
     */
    private void sendResponseToServer(MSGRecord record) {
        NApplication.OUTGOING_Q.add(record);
        MobiService serv = NReceiver.getMobiService();
        if (serv != null) {
            serv.startOutgoingProcess();
        }
    }

}
