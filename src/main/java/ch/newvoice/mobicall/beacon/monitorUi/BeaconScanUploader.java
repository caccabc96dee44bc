package ch.newvoice.mobicall.beacon.monitorUi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobicall.beacon.Beacon;
import at.newvoice.mobicall.net.ConnectionManager;
import at.newvoice.mobicall.utils.ListenerList;

import ch.newvoice.mobicall.beacon.androidApi.AndroidApiBeaconService;
import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Uploads the beacon scan history to the server.
 */
public class BeaconScanUploader {

    private final ListenerList<IBeaconScanUploadingListener> listeners = new ListenerList<>();
    private boolean isUploading = false;

    // For keeping track of which beacons have already been uploaded
    private final SharedPreferences privateSharedPreferences;
    /**
     * Wall-clock time of the last successful upload. Beacons whose latest scan is earlier than
     * this are left out of the next upload.
     */
    private static final String STORAGE_KEY_LAST_UPLOAD_TIMESTAMP_MS = "beaconHistoryUpload_timeStampMs";

    public BeaconScanUploader(Context context) {
        privateSharedPreferences = context.getSharedPreferences("beaconScanHistoryUploader", Context.MODE_PRIVATE);
    }
    public void addListener(IBeaconScanUploadingListener listener) { listeners.add(listener); }
    public void removeListener(IBeaconScanUploadingListener listener) { listeners.remove(listener); }

    public boolean isBeaconScanUploadSupported() {
        return NApplication.getApplicationSharedPreferences().getBoolean("beaconScanUploadMessageSupported", false);
    }

    /** @return Null if not uploaded since install, or since local storage was deleted. */
    @Nullable
    public Long getLatestSuccessfulUploadTimeStamp() {
        // The contains check lets "never stored" return null instead of the -1 default.
        if (!privateSharedPreferences.contains(STORAGE_KEY_LAST_UPLOAD_TIMESTAMP_MS)) return null;
        return privateSharedPreferences.getLong(STORAGE_KEY_LAST_UPLOAD_TIMESTAMP_MS, -1);
    }

    public boolean isUploading() {
        return isUploading;
    }

    /**
     * @param listener Informed when the upload attempt has finished, successfully or not.
     */
    public void uploadBeaconScanHistoryNow(@Nullable IBeaconScanUploadListener listener) {
        // While an upload is running the call is dropped and the listener is never called.
        if (isUploading()) return;
        doUpload(listener);
    }

    private void doUpload(@Nullable IBeaconScanUploadListener listener) {
        MobiService mobiService = NReceiver.getMobiService();
        if (mobiService == null || mobiService.getConnectionManager() == null) {
            L.e("Not sending beacon data: MobiService or ConnectionManager not initialized");
            if (listener != null) listener.onUploadAttemptFinished(false);
            return;
        }
        ConnectionManager cM = mobiService.getConnectionManager();
        if (!cM.canItSendDataOnAnyServer()) {
            L.w("Not sending beacon data: Not connected.");
            if (listener != null) listener.onUploadAttemptFinished(false);
            return;
        }

        // Start uploading
        notifyUploading(true, 0);
        // Collected on the caller's thread before the network thread starts.
        List<Beacon> beaconsToUpload = collectBeaconsToSend();
        // The listener is called from this background thread, not the main thread.
        new Thread(() -> {
            // Network call to backend
            boolean success = cM.sendNativeBeaconScanHistoryBlocking(beaconsToUpload);

            // Finished uploading
            long delayBeforeDoneNotification = listener == null ? 0 : 750;
            notifyUploading(false, delayBeforeDoneNotification);

            if (success) {// Note the timestamp, so the next upload only sends beacons scanned since then.
                privateSharedPreferences.edit().
                        putLong(STORAGE_KEY_LAST_UPLOAD_TIMESTAMP_MS, System.currentTimeMillis())
                        .apply();
            }
            if (listener != null) listener.onUploadAttemptFinished(success);
        }).start();
    }

    private List<Beacon> collectBeaconsToSend() {
        AndroidApiBeaconService beaconService = AndroidApiBeaconService.getInstance();
        if (beaconService == null) {
            L.e("Can not collect beacons to send: No AndroidApiBeaconService runnging!");
            return Collections.emptyList();
        }
        Long latestUploadTimeStamp = getLatestSuccessfulUploadTimeStamp();
        if (latestUploadTimeStamp == null) {
            L.i("No valid upload before. Uploading all scanned beacons.");
            // An unavailable beacon service yields an empty list, and the upload still runs.
            return beaconService.getAllScannedBeacons();
        }

        ArrayList<Beacon> beaconsToUpload = new ArrayList<>(beaconService.getAllScannedBeacons());
        // The loop runs backwards so remove(i) does not shift elements not yet visited. Beacons
        // scanned at or after the timestamp are kept.
        for (int i = beaconsToUpload.size() - 1; i >= 0; i--) {
            Beacon b = beaconsToUpload.get(i);
            if (b.getLatestScanTime() >= latestUploadTimeStamp) continue;
            beaconsToUpload.remove(i); // Already uploaded
        }

        L.i("Uploading " + beaconsToUpload.size() + " beacons, scanned since " + StringUtils.createDateTimeString(NApplication.CONTEXT, latestUploadTimeStamp));
        return beaconsToUpload;
    }

    /**
     * Math.max turns a negative delay into an immediate post.
     */
    private void notifyUploading(boolean isUploading, long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            this.isUploading = isUploading;
            listeners.postRunPerElement(IBeaconScanUploadingListener::onUploadStateChanged);
        }, Math.max(0, delay ));
    }

    public interface IBeaconScanUploadingListener {
        void onUploadStateChanged();
    }

    public interface IBeaconScanUploadListener {
        void onUploadAttemptFinished(boolean success);
    }

}
