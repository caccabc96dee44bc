/*
 * Runs on the watch as a Wearable listener service that trades data items with the phone app
 * through the Wearable Data API. Outgoing commands are PutDataMapRequests on fixed paths pushed
 * through sendData, which stamps each with a timestamp and marks it urgent; sendRequest also tags
 * a UUID, stores the caller's CommunicatorRequest in mRequestMap and arms an optional Handler
 * timeout. Incoming items reach onDataChanged, which picks a branch by URI path, decodes the asset
 * on a new thread and then completes a pending request or hands the object to registered
 * listeners. Attachment requests are queued in mAttachmentRequests so later ones wait until the
 * pending file arrives.
 */
package at.newvoice.mobicall.mobiwear.messageapi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import at.newvoice.mobicall.NVWApplication;
import at.newvoice.mobicall.file.FileSerialized;
import at.newvoice.mobicall.messageapi.AssetHelper;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.records.MSGLaunchables;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This exposes methods to communicate with the mobile device
 */
public class CommunicatorService extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String L_TAG = "CommunicatorService";
    /**
     * Wait limit in milliseconds handed to every AssetHelper read in onDataChanged.
     */
    private static final long TIMEOUT_MS = 500; // Timeout for receiving asset objects
    /**
     * Broadcast from onCreate so other components learn that getInstance now returns a live
     * service.
     */
    public static final String NV_SERVICE_STARTED = "at.newvoice.mobicall.NV_SERVICE_STARTED";
    /**
     * Built and connected in onCreate and disconnected in onDestroy; every putDataItem and asset
     * read goes through it.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Last launch list decoded from an nv_set item on /nvalarmlist; written from a worker thread
     * and returned unchanged by getLaunchList, null until the first one arrives.
     */
    private MSGLaunchables mAlrList;

    /**
     * Keyed by the UUID sent as nv_req_id; replies from the mobile device are matched by it.
     * Entries are removed here on completion, not on timeout.
     */
    Map<UUID, CommunicatorRequest> mRequestMap = new ConcurrentHashMap<>();
    /**
     * The no-argument Handler binds to the looper of the thread that creates the service, so
     * timeout Runnables posted by sendRequest run there, not on the worker threads that complete
     * requests.
     */
    private final Handler mTimeoutHandler = new Handler();

    /**
     * Cleared in onDestroy only if it still points at this instance, so a newer instance is not
     * wiped by an older one's teardown.
     */
    private static CommunicatorService INSTANCE;
    // Listeners to which incoming messages will be delivered
    private List<CommunicationListener> mListeners = new CopyOnWriteArrayList<>();
    // Listeners for MSGRecord objects with given jobId
    private Map<String, Set<MSGRecordListener>> msgRecordListenerMap = new HashMap<>();

    // The key is the attachmentId, Value: The corresponding listener
    Map<String, AttachmentListener> mAttachmentRequests = new HashMap<>();

    /**
     * Returns null before onCreate has run or after onDestroy.
     */
    public static CommunicatorService getInstance() {
        return INSTANCE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ((NVWApplication)getApplication()).onServiceStarted(this);
        // Assigned before the broadcast so receivers of NV_SERVICE_STARTED can already reach this
        // instance through getInstance.
        INSTANCE = this;
        sendBroadcast(new Intent(NV_SERVICE_STARTED));
        // The client reports back to this service through onConnected and onConnectionFailed; the
        // initial list and record requests wait for onConnected.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();

        // connect returns at once; the Data API is used from onConnected on.
        mGoogleApiClient.connect();
        Log.d(L_TAG, "Built Google API client");
    }

    @Override
    public void onDestroy() {
        // Closes the connection opened in onCreate before the service goes away.
        mGoogleApiClient.disconnect();
        if (INSTANCE == this) INSTANCE = null;
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(L_TAG, "Connected to Google API: "+bundle);
        // Both are sent without callbacks, so their put results are dropped; any answers arrive
        // later as data items handled in onDataChanged.
        getAlarmList();
        syncRecords();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logged; nothing here reconnects.
        Log.d(L_TAG, "Connection to Google API suspended: "+i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(L_TAG, "connection to Google API failed: "+connectionResult);
    }

    /**
     * Enforces sending an alarm list request to the mobile device
     * @param callback Needs to confirm that the request has been sent successfully
     */
    public void fetchAlarmList(final CommunicatorRequest callback){
        // Unlike getAlarmList this goes through sendRequest, so the callback gets the put result,
        // an optional timeout, and onRequestCompleted(REQUEST_OK) once an nv_set item carrying
        // this request's nv_req_id comes back.
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/nvalarmlist");
        // Command asking the mobile device to fetch and send the list
        dataMapRequest.getDataMap().putString("nv_command", "nv_fetch");
        sendRequest(dataMapRequest, callback);
    }

    /**
     * Requests the current launch list from the mobile device
     */
    public void getAlarmList(){
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/nvalarmlist");
        // Command asking the mobile device to send the list
        dataMapRequest.getDataMap().putString("nv_command", "nv_get");
        // No nv_req_id is attached, so the resulting nv_set item only refreshes mAlrList and
        // completes no request.
        sendData(dataMapRequest, null);
    }

    /**
     * Completely syncs past messages with data from the mobile app
     */
    private void syncRecords(){
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/nvmsgrecordsget");
        // Carries no fields of its own; the timestamp added in sendData makes each call a fresh
        // change.
        sendData(dataMapRequest, null);
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {

        for(DataEvent dataEvent : dataEventBuffer){
            // Deleted items are skipped; only changed items are dispatched, by exact path match
            // (compareTo returning 0).
            if(dataEvent.getType() == DataEvent.TYPE_DELETED) {
                // Deleted data items are not handled
            } else if(dataEvent.getType() == DataEvent.TYPE_CHANGED) {
                final DataItem dataItem = dataEvent.getDataItem();
                Log.d(L_TAG, "Watch receiver Item changed: "+dataItem.getUri().getPath());
                if(dataItem.getUri().getPath().compareTo("/nvalarmlist") == 0){
                    final DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
                    String command = dataMap.getString("nv_command");
                    Log.d(L_TAG, "Watch received command: "+command);
                    // Only the nv_set command carries a list asset; any other command on this path
                    // is ignored.
                    if(command.equals("nv_set")) {
                        // Reading the asset waits up to TIMEOUT_MS, so it runs on its own thread
                        // instead of the listener callback.
                        new Thread() {
                            public void run() {
                                try {
                                    mAlrList = (MSGLaunchables) AssetHelper.getObjectFromAsset(
                                            mGoogleApiClient,
                                            dataMap.getAsset("nv_data"),
                                            TIMEOUT_MS);
                                    Log.d(L_TAG, "Received alarmlist: " + mAlrList);
                                    // A missing nv_req_id marks a push that was not asked for
                                    // through fetchAlarmList; it only replaces mAlrList.
                                    String uuid = dataMap.getString("nv_req_id");
                                    // Callback: If this is a reply from a request
                                    if (uuid != null) {
                                        Log.d(L_TAG, "Received reply for request " + uuid);
                                        UUID reqId = UUID.fromString(uuid);
                                        // remove makes completion one-shot, so a second reply with
                                        // the same id finds nothing; a request whose timeout
                                        // already fired is still mapped and is completed by a late
                                        // reply.
                                        CommunicatorRequest request = mRequestMap.remove(reqId);
                                        if (request != null) {
                                            Log.d(L_TAG, "Send request completed");
                                            mTimeoutHandler.removeCallbacks(request.getTimeoutHandler());
                                            // Called on this worker thread, while onRequestTimeout
                                            // runs on mTimeoutHandler's looper.
                                            request.onRequestCompleted(CommunicatorRequest.REQUEST_OK);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.d(L_TAG, "Could not process alarmlist: " + mAlrList);
                                }
                            }
                        }.start();
                    }
                } else if(dataItem.getUri().getPath().compareTo("/nvlaunchconfirm") == 0) {
                    final DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
                    String requestId = dataMap.getString("nv_req_id");
                    Log.d(L_TAG,  "Received launch confirmation for " + requestId);
                    // return leaves onDataChanged as a whole, so events after this one in the same
                    // buffer are not dispatched.
                    if(requestId == null) return;
                    UUID uuid = UUID.fromString(requestId);
                    CommunicatorRequest request = mRequestMap.remove(uuid);
                    if(request != null){
                        // The phone's int is passed through as the status; DataMap.getInt yields 0
                        // for a missing key, which equals REQUEST_ERROR. This branch runs on the
                        // listener thread, not a worker.
                        int status = dataMap.getInt("nv_data");
                        Log.d(L_TAG, "Launch request completed swith status " + status);
                        mTimeoutHandler.removeCallbacks(request.getTimeoutHandler());
                        request.onRequestCompleted(status);
                    }
                } else if(dataItem.getUri().getPath().compareTo("/nvmsgrecord") == 0) {
                    final DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
                    new Thread() {
                        public void run() {
                            try {
                                MSGRecord record = (MSGRecord) AssetHelper.getObjectFromAsset(
                                        mGoogleApiClient,
                                        dataMap.getAsset("nv_data"),
                                        TIMEOUT_MS);
                                // mListeners is copy-on-write, so addListener or removeListener
                                // from other threads cannot disturb this loop.
                                for (CommunicationListener listener : mListeners) {
                                    listener.onIncomingAlarm(record);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(L_TAG, "Could not process incoming alarm");
                            }
                        }
                    }.start();
                } else if(dataItem.getUri().getPath().compareTo("/nvattachment") == 0) {
                    final DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
                    // Expected as jobId_index with a 1-based index; the id names the stored file
                    // and keys both listener lookups below.
                    final String attachmentId = dataMap.getString("nv_attachment_id");
                    new Thread() {
                        public void run() {
                            try {
                                Bitmap bmp = AssetHelper.loadBitmapFromAsset(
                                        mGoogleApiClient,
                                        dataMap.getAsset("nv_data"),
                                        TIMEOUT_MS);
                                // Store the attachment onto the device
                                String path = getFilesDir() + "/" + attachmentId;
                                try {
                                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path));
                                    try {
                                        // The bitmap is re-encoded as JPEG at quality 100; closing
                                        // in finally releases the file even if compress throws.
                                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                    } finally {
                                        bos.close();
                                    }

                                    // Notify callback if available
                                    String[] parts = attachmentId.split("_");
                                    // Example: id "42_3" splits into "42" and "3", giving position
                                    // 2 and record listeners looked up under "42". An id without
                                    // an underscore throws here after the file is already written,
                                    // and both notifications are skipped.
                                    int position = Integer.parseInt(parts[1]) - 1;
                                    // Under the lock the answered request is removed and another
                                    // waiting one, if any, is sent; HashMap iteration order picks
                                    // which, not the order of requestAttachment calls.
                                    synchronized (mAttachmentRequests) {
                                        if(mAttachmentRequests.containsKey(attachmentId)){
                                            // The listener runs while the lock is held, so a slow
                                            // listener also holds up requestAttachment callers on
                                            // other threads.
                                            mAttachmentRequests.get(attachmentId).onIncomingAttachment(position, path);
                                            // Remove request
                                            mAttachmentRequests.remove(attachmentId);
                                            // Requests are delayed if two await callback
                                            if(!mAttachmentRequests.isEmpty()){
                                                Map.Entry<String, AttachmentListener> next = mAttachmentRequests.entrySet().iterator().next();
                                                Log.d(L_TAG, "Process next request " + next.getKey() + ": " + next.getValue());
                                                performAttachmentRequest(next.getKey(), next.getValue());
                                            }
                                        }
                                    }
                                    // Send a message for the attachment with this alarmId
                                    HashSet<MSGRecordListener> list = (HashSet<MSGRecordListener>) msgRecordListenerMap.get(parts[0]);
                                    Log.d(L_TAG, "Received an alarm attachment " + path + " record: "+parts[0]+" pos: "+position+" listeners "+list);
                                    if(list != null){
                                        for (MSGRecordListener listener : list) {
                                            listener.onIncomingAttachment(position, path);
                                        }
                                    }

                                } catch (Exception e) {
                                    Log.e(L_TAG, "Could not store the alarm attachment");
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(L_TAG, "Could not process incoming alarm");
                            }
                        }
                    }.start();
                } else if(dataItem.getUri().getPath().compareTo("/nvmsgrecords") == 0) {
                    final DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
                    Log.d(L_TAG, "Received message records");
                    new Thread() {
                        public void run() {
                            try {
                                FileSerialized rcs = (FileSerialized) AssetHelper.getObjectFromAsset(
                                        mGoogleApiClient,
                                        dataMap.getAsset("nv_data"),
                                        TIMEOUT_MS);
                                // The same FileSerialized object is handed to every listener in
                                // turn.
                                Log.d(L_TAG, "Received "+rcs.getTotalRecords()+" records");
                                for (CommunicationListener listener : mListeners) {
                                    listener.onRecordsReceived(rcs);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d(L_TAG, "Could not process alarmlist: " + mAlrList);
                            }
                        }
                    }.start();
                } else if(dataItem.getUri().getPath().compareTo("/nvmsgrecordupdate") == 0) {
                    final DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
                    new Thread() {
                        public void run() {
                            try {
                                MSGRecord record = (MSGRecord) AssetHelper.getObjectFromAsset(
                                        mGoogleApiClient,
                                        dataMap.getAsset("nv_data"),
                                        TIMEOUT_MS);
                                for (CommunicationListener listener : mListeners) {
                                    listener.onAlarmUpdated(record);
                                }

                                // Check whether someone listens for the job id
                                HashSet<MSGRecordListener> listeners = (HashSet<MSGRecordListener>)msgRecordListenerMap.get(record.getJobId());
                                if(listeners != null){
                                    for (MSGRecordListener listener : listeners) {
                                        listener.onRecordUpdated(record);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(L_TAG, "Could not process incoming alarm");
                            }
                        }
                    }.start();
                }
            }
        }
    }

    /**
     * Returns the last alarm list that has been sent from the mobile device
     * Use fetchAlarmList to force the app to send the current list
     * @return The last received launch list, or null if none has arrived yet
     */
    public MSGLaunchables getLaunchList(){
        return mAlrList;
    }

    /**
     * Sends a job accept message to the mobile device
     * @param id The ID of the job that was accepted
     */
    public void acceptJob(String id, CommunicatorRequest callback){
        // Confirmation type 0 is written for accept, 1 for reject in nv_record_confirm_type.
        sendJobConfirmation(id, callback, 0);
        Log.d(L_TAG, "Accept job with id: " + id);
    }

    /**
     * Sends a job reject message to the mobile device
     * @param id The ID of the job that was rejected
     */
    public void rejectJob(String id, CommunicatorRequest callback){
        sendJobConfirmation(id, callback, 1);
        Log.d(L_TAG, "Reject job with id: " + id);
    }

    private void sendJobConfirmation(String id, CommunicatorRequest callback, int confirm){
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/nvrecordconfirm");
        dataMapRequest.getDataMap().putInt("nv_record_confirm_type", confirm);
        dataMapRequest.getDataMap().putString("nv_alrkey", id);
        // Shares sendRequest, so the callback must be non-null and may get a timeout as well as
        // the put result.
        sendRequest(dataMapRequest, callback);
    }

    /**
     * Sends a task update to the mobile device
     * @param id The ID of the task
     * @param callback The callback for the request
     * @param taskUpdateType The type of the task update
     */
    public void updateTask(String id, final CommunicatorRequest callback, int taskUpdateType){
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/nvtaskupdate");
        dataMapRequest.getDataMap().putInt("nv_task_update_type", taskUpdateType);
        dataMapRequest.getDataMap().putString("nv_alrkey", id);
        sendRequest(dataMapRequest, callback);
    }

    public void sendTaskComment(String id, String subject, String msg, final CommunicatorRequest callback){
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/nvtaskupdate");
        // Uses the fixed value 3 for nv_task_update_type on the same /nvtaskupdate path that
        // updateTask writes with a caller-chosen value, and adds subject and message fields.
        dataMapRequest.getDataMap().putInt("nv_task_update_type", 3);
        dataMapRequest.getDataMap().putString("nv_task_comment_subject", subject);
        dataMapRequest.getDataMap().putString("nv_task_comment_message", msg);
        dataMapRequest.getDataMap().putString("nv_alrkey", id);
        sendRequest(dataMapRequest, callback);
    }

    /**
     * Sends a launch alarm request for a given alarmID.
     * The callback will be notified when the confirmation or the timeout of the message is received
     * @param alarmId The ID of the alarm to launch
     * @param callback The callback for the request
     */
    public void sendLaunchAlarm(int alarmId, final CommunicatorRequest callback){
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/nvalrlaunch");
        // nv_alrkey is stored as an int here and in sendLaunchTask, while the job and task methods
        // store it as a String.
        dataMapRequest.getDataMap().putInt("nv_alrkey", alarmId);

        sendRequest(dataMapRequest, callback);
        Log.d(L_TAG, "Sent launch alarm request for id: " + alarmId);
    }

    public void sendLaunchTask(int jobId, String subject, String msg, final CommunicatorRequest callback){
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/nvtasklaunch");
        // Same int nv_alrkey as sendLaunchAlarm, plus subject and message strings.
        dataMapRequest.getDataMap().putInt("nv_alrkey", jobId);
        dataMapRequest.getDataMap().putString("nv_task_subject", subject);
        dataMapRequest.getDataMap().putString("nv_task_msg", msg);

        sendRequest(dataMapRequest, callback);
        Log.d(L_TAG, "Sent launch task request for id: " + jobId);
    }

    private void sendRequest(PutDataMapRequest dataMapRequest, final CommunicatorRequest request){
        // Null is rejected because the map entry, the timeout and the result callback all
        // dereference the request.
        if(request == null) throw new IllegalArgumentException("No request callback set");

        // Generate a unique id for the request
        final UUID reqId = UUID.randomUUID();
        Log.d(L_TAG, "Starting request " + reqId.toString());
        // Completion comes only from an /nvalarmlist or /nvlaunchconfirm item carrying this id;
        // for other paths only the put result and the optional timeout reach the callback.
        dataMapRequest.getDataMap().putString("nv_req_id", reqId.toString());
        // Mapped before the put is issued, so a reply cannot arrive ahead of its map entry.
        mRequestMap.put(reqId, request);

        // Setup callback for timeout
        int timeout = request.getTimeout();
        // A negative timeout, including the default -1, arms nothing. With setTimeout(3000),
        // onRequestTimeout fires 3000 ms later unless a reply cancels it first; 0 posts it with no
        // delay.
        if(timeout >= 0)mTimeoutHandler.postDelayed(request.getTimeoutHandler(), timeout);

        // Send request with specific callback for sending a confirmation request
        ResultCallback<DataApi.DataItemResult> cb = new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(@NonNull DataApi.DataItemResult dataItemResult) {
                Status status = dataItemResult.getStatus();
                // Success here only confirms the data item was put; the phone's answer arrives
                // separately through onDataChanged.
                if (status.isSuccess()) request.onRequestSuccess();
                else request.onRequestError(status.getStatusCode(), status.getStatusMessage());
            }
        };
        sendData(dataMapRequest, cb);
    }

    private void sendData(PutDataMapRequest dataMapRequest, ResultCallback<DataApi.DataItemResult> callback){
        // Add a dummy key to the DataMap, so a data change event is generated
        dataMapRequest.getDataMap().putLong("request_timestamp", System.currentTimeMillis());
        // Set a flag, so the message request is sent ASAP
        dataMapRequest.setUrgent();
        PutDataRequest putDataRequest = dataMapRequest.asPutDataRequest();
        PendingResult<DataApi.DataItemResult> pendingResult =
                Wearable.DataApi.putDataItem(mGoogleApiClient, putDataRequest);
        Log.d(L_TAG, "Sent: "+dataMapRequest.getUri() +" urgent: "+putDataRequest.isUrgent());
        // Without a callback the put's outcome is dropped, as for getAlarmList and syncRecords.
        if(callback != null) pendingResult.setResultCallback(callback);
    }

    public void addListener(CommunicationListener listener){
        // Duplicates are kept, so a listener added twice is called twice per event; remove drops
        // one occurrence.
        mListeners.add(listener);
    }

    public void removeListener(CommunicationListener listener){
        mListeners.remove(listener);
    }

    /**
     * Writes /nvattachmentget for a whole job; the put result is only logged and no listener is
     * involved.
     */
    private void requestAttachments(final String alarmId){
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/nvattachmentget");
        dataMapRequest.getDataMap().putString("nv_alrkey", alarmId);
        ResultCallback<DataApi.DataItemResult> cb = new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(@NonNull DataApi.DataItemResult dataItemResult) {
                Status status = dataItemResult.getStatus();
                if (status.isSuccess()) {
                    Log.d(L_TAG, "Requested attachments for job " + alarmId);
                } else Log.d(L_TAG, "Could not request attachments for job "+alarmId);
            }
        };
        sendData(dataMapRequest, cb);
    }

    public void registerRecordListener(String jobId, MSGRecordListener listener){
        // One set per job id, so adding the same listener twice for a job keeps one entry; the put
        // stores the set back even when it already existed.
        HashSet<MSGRecordListener> listeners = (HashSet<MSGRecordListener>) msgRecordListenerMap.get(jobId);
        Log.d(L_TAG, "Register record listener for id " + jobId);
        if(listeners == null) listeners = new HashSet<>();
        listeners.add(listener);
        msgRecordListenerMap.put(jobId, listeners);
    }

    public void unRegisterRecordListener(String jobId, MSGRecordListener listener){
        if(msgRecordListenerMap.containsKey(jobId)){
            // Removing the last listener leaves an empty set under the job id rather than removing
            // the key.
            msgRecordListenerMap.get(jobId).remove(listener);
            Log.d(L_TAG, "Unregister record listener for id " + jobId);
        } else Log.d(L_TAG, "No listener registered for job ID " + jobId);
    }

    /**
     * Sends a message to the device, requesting an attachment
     * @param attachmentId The ID of the Attachment - format: (jobID)_(index)
     * @param listener The callback where the confirmation or error will be delivered
     */
    public void requestAttachment(final String attachmentId, AttachmentListener listener){
        // Only one request is sent at a time, further ones wait until the pending attachment arrives
        Log.d(L_TAG, "Communicator request attachment " + attachmentId);
        synchronized (mAttachmentRequests) {
            // A repeated id is ignored and its new listener discarded; the first listener stays
            // the one notified.
            if(mAttachmentRequests.containsKey(attachmentId)){
                Log.d(L_TAG, "Attachment already requested");
                return;
            }
            mAttachmentRequests.put(attachmentId, listener);
            // After the put, size is 1 only when nothing was pending, so only then is the request
            // sent now. Example: requesting "42_1" then "42_2" sends the first and parks the
            // second until 42_1's file is handled in onDataChanged.
            if(mAttachmentRequests.size() > 1) Log.d(L_TAG, "The request is delayed");
            else performAttachmentRequest(attachmentId, listener);
        }
    }

    private void performAttachmentRequest(final String attachmentId, final AttachmentListener callback){
        // Sent on /nvfileidget; the callback hears only the put result, while the file arrives
        // later on /nvattachment. No timeout is armed, so a pending attachment holds the queue
        // until its file arrives.
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/nvfileidget");
        dataMapRequest.getDataMap().putString("nv_attachment_id", attachmentId);
        ResultCallback<DataApi.DataItemResult> cb = new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(@NonNull DataApi.DataItemResult result) {
                Status status = result.getStatus();
                if (status.isSuccess()) callback.onRequestSuccess();
                else callback.onRequestError(status.getStatusCode(), status.getStatusMessage());
            }
        };
        sendData(dataMapRequest, cb);
    }

    /**
     * Returns the file path of an attachment
     * @param attachmentId The ID of the attachment
     * @return The path of the attachment file in the app's files directory
     */
    public String getAttachmentPath(String attachmentId){
        // Builds the path only; the file exists once the attachment has been received and stored.
        return getFilesDir() + "/" + attachmentId;
    }
}
