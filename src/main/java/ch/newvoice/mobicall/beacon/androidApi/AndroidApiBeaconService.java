/*
 * An Android started service (onBind returns null) that owns one AndroidApiBeaconScanner and
 * exposes itself through a static instance set in onCreate and cleared in onDestroy. onCreate
 * builds the scanner, applies two preferences, listens for preference changes and turns Bluetooth
 * on when permitted; onStartCommand starts an initial scan. Callers use scan() with an optional
 * callback, which waits in a queue until the scanner calls onScanStopped, either when a scan ends
 * or when it fails. Query methods forward to the scanner, and "nearest" means strongest signal.
 */
package ch.newvoice.mobicall.beacon.androidApi;

import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.beacon.Beacon;

import ch.newvoice.mobicall.beacon.BeaconMeasureHistoryModel;
import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.StepCounter;
import ch.newvoice.mobicall.util.Utils;
import ch.newvoice.mobicall.wrapper.nvContextWrapper;

import java.util.ArrayList;
import java.util.Locale;

public class AndroidApiBeaconService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, StepCounter.IWalkingStatusListener {
    /**
     * Null before onCreate and after onDestroy; callers of getInstance must handle that.
     */
    private static AndroidApiBeaconService INSTANCE;
    private AndroidApiBeaconScanner mBeaconScanner;
    private final ArrayList<Runnable> mAfterScanCallbacks = new ArrayList<>();
    private NotificationManager mNotificationManager = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static AndroidApiBeaconService getInstance() {
        return INSTANCE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;
        mBeaconScanner = new AndroidApiBeaconScanner(this);

        SharedPreferences prefs = NApplication.getApplicationSharedPreferences();
        mBeaconScanner.setFilterForRecognizedBeacons(prefs.getBoolean("filterForRecognizedBeacons", false));
        // Read only here; the listener ignores this key, so a later change takes effect only when
        // the service is created again.
        mBeaconScanner.setMaxValidBeaconAgeMs(prefs.getLong("cbMaxBeaconAge", AndroidApiBeaconScanner.MAX_LAST_SEEN_AGE_MS));
        prefs.registerOnSharedPreferenceChangeListener(this);

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Turns Bluetooth on only when it is off and the connect permission is granted; the
        // resulting state change reaches the scanner later through its receiver.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            if (Utils.isBluetoothConnectPermissionGranted(this)) {
                mBluetoothAdapter.enable();
            } else {
                L.w("NOT enabling Bluetooth, as required permissions are not granted. Will stay off");
            }
        }
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        L.d("AndroidBeaconService started");
        triggerInitialScan();

        // START_STICKY makes the system restart the service after killing it, which runs
        // onStartCommand and the initial scan again.
        return START_STICKY;
    }

    private void triggerInitialScan() {
        SharedPreferences prefs = NApplication.getApplicationSharedPreferences();
        // Defaults to 5000 ms when unset; the scanner caps any duration at 29 minutes.
        mBeaconScanner.startScanning(prefs.getInt("cbInitialScanPeriod", 5000));
    }

    public void cleanup() {
        // cancelAll removes every notification this app has posted, not only this service's.
        mNotificationManager.cancelAll();
        mBeaconScanner.tearDown();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        INSTANCE = null;
        NApplication.getApplicationSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        L.d("AndroidBeaconService service destroyed");
        // tearDown stops a running scan, so queued after-scan callbacks can run here while
        // INSTANCE is already null.
        cleanup();
        stopForeground(true);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("filterForRecognizedBeacons".equals(key)) {
            // The scanner copies this flag into each new callback, so the running scan keeps the
            // old setting.
            mBeaconScanner.setFilterForRecognizedBeacons(sharedPreferences.getBoolean(key, false));
        }
    }

    public synchronized ArrayList<Beacon> getRecentBeacons() {
        return new ArrayList<>(mBeaconScanner.getRecentBeacons());
    }

    public synchronized ArrayList<Beacon> getAllScannedBeacons(){
        return mBeaconScanner.getAllScannedBeacons();
    }

    public void deleteScanHistory() {
        mBeaconScanner.deleteAllBeacons();
    }

    /**
     * The list is sorted strongest first, so index 0 is the strongest recent beacon; null when
     * none is recent.
     */
    public Beacon getNearestBeacon() {
        ArrayList<Beacon> recentBeacons = getRecentBeacons();
        if (recentBeacons.size() < 1) return null;
        return recentBeacons.get(0);
    }

    public synchronized ArrayList<BeaconMeasureHistoryModel> getScanBeaconsHistories() {
        // Currently no history is created, only the recent beacons are returned.

        ArrayList<BeaconMeasureHistoryModel> singleScanHistory = new ArrayList<>();
        singleScanHistory.add(new BeaconMeasureHistoryModel(System.currentTimeMillis(), mBeaconScanner.getRecentBeacons(), ""));
        return singleScanHistory;
    }

    /**
     * The callback is queued even if startScanning returns early, and then runs only when some
     * later scan stops; during a running scan this call can only extend it, and all queued
     * callbacks run together at its end.
     */
    public void scan(long scanTimeMs, Runnable afterScanCallback) {
        if (afterScanCallback != null) {
            mAfterScanCallbacks.add(afterScanCallback);
        }
        mBeaconScanner.startScanning(scanTimeMs);
        L.i("Starting beacon scan for " + scanTimeMs + " ms");
    }

    @Override
    public void onWalkingStatusChanged(StepCounter.WalkingStatus newStatus) {
        L.d("TODO: Walking status changed to " + newStatus);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(nvContextWrapper.wrap(newBase, new Locale(nvContextWrapper.getLanguage())));
    }

    public void logScanSummary() {
        mBeaconScanner.logScanSummary();
    }

    public void onBluetoothAvailabilityChanged(boolean isNowAvailable) {
        L.i("Bluetooth availability changed. Now available: " + isNowAvailable);
    }

    public void onScanStarted() {
    }

    /**
     * Clears the queue and then runs every callback that was queued. A callback that calls scan()
     * with a new callback queues it for the next time a scan stops.
     */
    public void onScanStopped(ArrayList<Beacon> beaconsInLastScan) {
        L.i("Scan finished " + beaconsInLastScan + " valid beacons.");
        // Copying before clearing lets a callback call scan() without changing the list being
        // iterated.
        ArrayList<Runnable> callbacks = new ArrayList<>(mAfterScanCallbacks);
        mAfterScanCallbacks.clear();
        for (Runnable rn : callbacks) {
            rn.run();
        }
    }
}
