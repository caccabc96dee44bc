/*
 * Runs Bluetooth LE scans for AndroidApiBeaconService and keeps the latest sighting of each beacon
 * in a map keyed by MAC address. The constructor registers a Bluetooth state receiver and loads
 * the saved beacon history, so tearDown must be called later to unregister the receiver.
 * startScanning builds settings and filters, takes a wake lock and posts one shared end job on the
 * main thread. Repeated calls during a scan only move that end later, up to 29 minutes after the
 * scan began. BeaconScanCallback feeds sightings into onBeaconFound. stopScanning reports the
 * beacons seen within the age limit, strongest first, to the service and saves the whole map.
 */
package ch.newvoice.mobicall.beacon.androidApi;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.beacon.Beacon;
import at.newvoice.mobicall.beacon.RssiMeasurement;
import at.newvoice.mobicall.xml.incoming.BeaconListParsing;

import ch.newvoice.mobicall.log.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class AndroidApiBeaconScanner {
    private final AndroidApiBeaconService mService;
    private final BluetoothAdapter mBluetoothAdapter;
    private boolean mBluetoothIsOn;
    private final PowerManager mPowerManager;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private final BluetoothStateChangeReceiver mBluetoothStateChangeReceiver = new BluetoothStateChangeReceiver(this);
    private BluetoothLeScanner mBluetoothLeScanner;
    private boolean mScanning = false;
    private Integer mScanError = null;
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Holds beacons loaded from history as well as scanned ones, including entries too old to
     * count as recent; only deleteAllBeacons empties it.
     */
    private final Map<String, Beacon> mFoundBeacons = new HashMap<>();
    /**
     * A beacon whose last sighting is older than this counts as not currently seen; the service
     * replaces the 6 s default from preferences.
     */
    private long mMaxValidBeaconAgeMs = MAX_LAST_SEEN_AGE_MS;
    /**
     * Hard end for the running scan, set to its start time plus 29 minutes; it is Long.MAX_VALUE
     * while idle, so the first scheduleScanEnd of a scan is not clamped.
     */
    private long mMaxScanEndTime = Long.MAX_VALUE;
    private boolean mFilterForRecognizedBeacons;
    private BeaconScanCallback mScanCallback;
    /**
     * Absolute time the pending end job targets, and a new request replaces it only when it ends
     * later; it starts at 0 and keeps its old value after a stop, which is earlier than any new
     * request and so never blocks one.
     */
    private long mScheduledScanEndTime;
    private int beaconsReportedSinceLastLogging = 0;
    private static final long DEBUG_LOG_FREQUENCY_MS = 1000;
    /**
     * Kept as one Runnable instance so removeCallbacks can find and cancel the previously posted
     * end job; a new lambda on each call would not match it.
     */
    private final Runnable scanEndJob = this::stopScanning;
    private static final long MAX_SCAN_TIME_MS = 29 * 60 * 1000L; // 29 Minutes
    private static final String WAKE_LOCK_TAG = "MCALL:BeaconScanningWakeLock";
    private static final long WAKE_LOCK_TIMEOUT_MS = 30 * 1000L;
    static final long MAX_LAST_SEEN_AGE_MS = 6 * 1000L;
    /**
     * Negating the comparison puts the stronger, less negative RSSI first, e.g. -60 before -80.
     */
    private static final Comparator<Beacon> comparatorByRssiStrength = (a, b) -> -Integer.compare(a.getLatestRssi(), b.getLatestRssi());


    AndroidApiBeaconScanner(AndroidApiBeaconService androidApiBeaconService) {
        mService = androidApiBeaconService;

        BluetoothManager bluetoothManager = (BluetoothManager) androidApiBeaconService.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Records the starting state so onBluetoothStateChanged can drop broadcasts that repeat
        // it.
        mBluetoothIsOn = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
        mPowerManager = (PowerManager) androidApiBeaconService.getSystemService(Context.POWER_SERVICE);
        androidApiBeaconService.registerReceiver(mBluetoothStateChangeReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Loaded before any scan, so onBeaconFound merges new sightings with beacons from earlier
        // sessions.
        loadStoredBeaconScans();
    }

    void tearDown() {
        stopScanning();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // e.g. on a second tearDown; that case is only logged.
        try {
            mService.unregisterReceiver(mBluetoothStateChangeReceiver);
        } catch (IllegalArgumentException e) {
            L.w("Failed to unregister state change receiver. Lifecycle issue?");
        }
    }

    /**
     * Returns without scanning, and without calling onScanStopped on the service, when
     * permissions, the adapter or the LE scanner are missing.
     */
    void startScanning(long maxScanDuration) {
        if (!requiredPermissionsGranted()) {
            L.w("NOT scanning: Bluetooth scan/connect permissions not granted");
            return;
        }

        if (mBluetoothAdapter == null) {
            L.w("No Bluetooth available on device. Not scanning.");
            return;
        }

        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (mBluetoothLeScanner == null) {
            L.e("Can NOT start scanning: BluetoothLeScanner is not available!");
            return;
        }

        // Runs before the mScanning check so a call during a scan can extend it: 5000 ms at time T
        // ends at T+5000, and a later 60-minute request is cut to 29 minutes, then clamped to
        // mMaxScanEndTime.
        scheduleScanEnd(Math.min(maxScanDuration, MAX_SCAN_TIME_MS));

        if (mScanning) {
            L.i("Already scanning! Scanning window prolonged if necessary.");
            return;
        }

        mScanError = null;
        // The lock times out by itself after 30 seconds; stopScanning releases it sooner if it is
        // still held.
        requestWakelock();

        // The callback copies the filter setting now, so a change to it applies only from the next
        // scan start.
        mScanCallback = new BeaconScanCallback(this, mFilterForRecognizedBeacons);
        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        // From API 23 every matching advertisement is reported, not only the first or the lost
        // ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scanSettingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        }

        // From API 26 extended advertisements and every supported PHY are included, not only
        // legacy 1M advertising.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            scanSettingsBuilder.setLegacy(false);
            scanSettingsBuilder.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED);
        }


        // Filters reflect the screen state at this moment and are not rebuilt if the screen turns
        // on or off during the scan.
        ArrayList<ScanFilter> filters = createScanFilters();
        ScanSettings scanSettings = scanSettingsBuilder.build();

        mBluetoothLeScanner.startScan(filters, scanSettings, mScanCallback);

        mMaxScanEndTime = System.currentTimeMillis() + MAX_SCAN_TIME_MS;
        mScanning = true;
        mService.onScanStarted();
        startDebugLogging();
    }

    private boolean requiredPermissionsGranted() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;  // for < Android 12 aka S no Bluetooth permissions are needed

        // From API 31 both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted; if either is
        // missing, scanning is blocked.
        boolean isScanPermissionGranted = ContextCompat.checkSelfPermission(mService, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        boolean isConnectPermissionGranted = ContextCompat.checkSelfPermission(mService, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        return isScanPermissionGranted && isConnectPermissionGranted;
    }

    private ArrayList<ScanFilter> createScanFilters() {
        ArrayList<ScanFilter> filters = new ArrayList<>();

        // An empty list means no filtering at all; this happens while the screen is on and also
        // when no known beacons exist.
        if (mPowerManager.isInteractive()) {
            L.i("Scanning without filters: Screen is interactive");
            return filters; // no need for filter
        }

        List<BeaconListParsing.KnownBeacon> knownBeacons = NApplication.CONTEXT.getBeaconListOwner().getKnownBeacons();
        if (knownBeacons.size() < 1) {
            L.w("Scanning WITHOUT filtering for known beacons: No known beacons.Will not work when scanning in background.");
        } else {
            L.i("Scanning with filter for " + knownBeacons.size() + " known beacons");
        }
        for (BeaconListParsing.KnownBeacon kb : knownBeacons) {
            try {
                // setDeviceAddress rejects a malformed MAC with IllegalArgumentException; that
                // beacon is left out and the others are still filtered.
                ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(kb.mac).build();
                filters.add(filter);
            } catch (IllegalArgumentException e) {
                L.e("Could not add filter for mac " + kb.mac + ": Not a valid mac address. Can not be scanned.");
            }
        }
        return filters;
    }

    private void scheduleScanEnd(long durationFromNowMs) {
        long desiredScanEndTime = System.currentTimeMillis() + durationFromNowMs;
        // Never shortens a pending end: a request ending before mScheduledScanEndTime is ignored.
        if (desiredScanEndTime < mScheduledScanEndTime) {
            return; // already scanning longer
        }
        if (desiredScanEndTime > mMaxScanEndTime) {
            L.i("Limiting scan time to avoid throttling!");
            desiredScanEndTime = mMaxScanEndTime;
        }
        mScheduledScanEndTime = desiredScanEndTime;

        // Replacing the earlier post keeps a single end job pending.
        mMainThreadHandler.removeCallbacks(scanEndJob);
        // The delay is computed from the stored end time plus 10 ms, so the job runs just after
        // that time.
        mMainThreadHandler.postDelayed(scanEndJob,
                mScheduledScanEndTime - System.currentTimeMillis() + 10);
    }

    /**
     * Also runs when idle: stopping and releasing still happen, but the service is notified and
     * history saved only when a scan was running, so a later call, such as a still-pending end
     * job, reports nothing.
     */
    void stopScanning() {
        L.v("Scan time end reached, stopping scan.");

        if (mBluetoothLeScanner != null) {
            try {
                // stopScan throws IllegalStateException when the adapter is off; the scanner
                // reference is dropped either way.
                mBluetoothLeScanner.stopScan(mScanCallback);
            } catch (IllegalStateException e) {
                L.w("Could not stop scan, Bluetooth adapter is off: " + e);
            }
        }
        mBluetoothLeScanner = null;

        releaseWakelock();

        if (!mScanning) return; // was not scanning

        L.d("Scan stopped! Had " + getRecentBeacons().size() + " valid beacons at the end.");

        mScanning = false;
        // Reset so the next scan's first scheduleScanEnd is not clamped by this scan's limit.
        mMaxScanEndTime = Long.MAX_VALUE;

        // onScanStopped runs the service's queued after-scan callbacks, which may start a new scan
        // before this history is stored.
        mService.onScanStopped(getRecentBeacons());
        storeScannedBeacons();
    }

    private void requestWakelock() {
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
        mWakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
    }

    private void releaseWakelock() {
        // Nothing to release when stopScanning runs without a prior start.
        if (mWakeLock == null) return;
        // Release can throw, for example once the 30 s timeout has already freed the lock, hence
        // the broad catch.
        try {
            mWakeLock.release();
        } catch (Throwable t) {
            L.w("[BeaconScanner] Could not release wakelock: " + t);
        }
        mWakeLock = null;
    }

    /**
     * Returns a new list of beacons seen within mMaxValidBeaconAgeMs, strongest RSSI first; the
     * list is empty when none qualify, and the map itself is left unchanged.
     */
    public ArrayList<Beacon> getRecentBeacons() {
        ArrayList<Beacon> values = new ArrayList<>(mFoundBeacons.values());
        // Removing from the end keeps the indices still to be visited valid.
        for (int i = values.size() - 1; i >= 0; --i) {
            if (isNotCurrentlySeen(values.get(i))) {
                values.remove(i);
            }
        }

        Collections.sort(values, comparatorByRssiStrength);
        return values;
    }

    public ArrayList<Beacon> getAllScannedBeacons() {
        return new ArrayList<>(mFoundBeacons.values());
    }

    /**
     * Also drops loaded history; the store after the next scan overwrites the saved list with
     * whatever remains.
     */
    public void deleteAllBeacons() {
        mFoundBeacons.clear();
    }

    private boolean isNotCurrentlySeen(Beacon beacon) {
        // With the default 6000 ms, a beacon last seen 7000 ms ago is not current; at exactly 6000
        // ms it still is, because the test is strictly greater.
        return (System.currentTimeMillis() - beacon.getLatestScanTime()) > mMaxValidBeaconAgeMs;
    }

    void onBluetoothStateChanged(boolean isNowOn) {
        // Repeated reports of the same state are dropped, so the service hears only real changes.
        if (mBluetoothIsOn == isNowOn) return; // no change

        mBluetoothIsOn = isNowOn;
        mService.onBluetoothAvailabilityChanged(isNowOn);
    }

    void onBeaconFound(Beacon beacon) {
        beaconsReportedSinceLastLogging ++;

        // The new sighting takes in the stored beacon via combineWith and then replaces it, so the
        // map holds the newest object per MAC.
        Beacon latestStoredBeacon = mFoundBeacons.get(beacon.macAddress);
        if (latestStoredBeacon != null){
            beacon.combineWith(latestStoredBeacon);
        }

        mFoundBeacons.put(beacon.macAddress, beacon);
    }

    /**
     * mScanning and the wake lock are left unchanged, so the scheduled end job still runs
     * stopScanning later; the service is told now with an empty list.
     */
    void onScanFailed(int errorCode) {
        mScanError = errorCode;
        L.e("SCAN ERROR: " + errorCode);
        mService.onScanStopped(new ArrayList<>());
    }

    public boolean isScanning() {
        return mScanning;
    }

    public void setFilterForRecognizedBeacons(boolean newFilterSetting) {
        mFilterForRecognizedBeacons = newFilterSetting;
    }

    /**
     * Takes effect at once for getRecentBeacons and the logs; with 0, only beacons seen in the
     * same millisecond count.
     */
    public void setMaxValidBeaconAgeMs(long cbMaxBeaconAge) {
        mMaxValidBeaconAgeMs = cbMaxBeaconAge;
    }

    private void startDebugLogging() {
        beaconsReportedSinceLastLogging = 0;
        scheduleDebugLogging();
    }

    private void scheduleDebugLogging() {
        // Each run posts the next with a new lambda that removeCallbacks cannot target, so only
        // the mScanning check in debugLog ends the chain.
        mMainThreadHandler.postDelayed(this::debugLog, DEBUG_LOG_FREQUENCY_MS);
    }

    private void debugLog() {
        if (!mScanning) return;

        ArrayList<Beacon> beacons = getRecentBeacons();
        long now = System.currentTimeMillis();
        long sumDeltas = 0;
        // Starting values: with no recent beacon the line shows latest 100000 and strongest -1000.
        long minDelta = 100000;
        int maxRssi = -1000;
        for (Beacon b : beacons) {
            maxRssi = Math.max(maxRssi, b.getLatestRssi());
            long delta = now - b.getLatestScanTime();
            sumDeltas += delta;
            minDelta = Math.min(minDelta, delta);
        }
        // Avoids dividing by zero when no beacon is recent.
        double avgDelta = beacons.size() > 0 ? (double) sumDeltas / beacons.size() : 0;
        L.d("Scanning.. " + beaconsReportedSinceLastLogging + " adverts received from "
                + beacons.size() + " beacons. Latest: " + minDelta + "ms, average " + avgDelta + "ms. Strongest signal: " + maxRssi);
        // Resetting the counter makes each line cover about one second of adverts.
        beaconsReportedSinceLastLogging = 0;

        scheduleDebugLogging();
    }

    void logScanSummary() {
        L.d("Beacon scan summary:");
        for (Beacon b : mFoundBeacons.values()) {
            logBeaconSummary(b);
        }
        L.d("-- end of summary --");
    }

    private void logBeaconSummary(Beacon b) {
        boolean notCurrentlySeen = isNotCurrentlySeen(b);
        StringBuilder sb = new StringBuilder();
        // "X " marks beacons older than the age limit, "- " current ones.
        sb.append(notCurrentlySeen ? "X " : "- ").append(b.macAddress).append(": ");

        ArrayList<RssiMeasurement> mRssiMeasurements = b.getRssiMeasurements();
        // Walks newest first over at most the last 8 measurements: with 10 stored, i runs from 9
        // down to 2.
        for (int i = mRssiMeasurements.size() - 1; i >= Math.max(0, mRssiMeasurements.size() - 8); --i) {
            RssiMeasurement rm = mRssiMeasurements.get(i);
            long msAgo = System.currentTimeMillis() - rm.timeStamp;
            // Stops at the first reading older than 20 s; nothing after it is printed.
            if (msAgo > 20000) break;

            sb.append(msAgo);
            sb.append("ms:");
            sb.append(rm.rssi);
            sb.append(" ");
        }
        L.d(sb.toString());
    }

    private void loadStoredBeaconScans() {
        try {
            // The loader throws before returning on bad JSON, so a failure adds nothing and the
            // map starts empty.
            List<Beacon> loadedBeacons = BeaconScanHistoryStorage.loadStoredBeaconScanHistory();
            for (Beacon b : loadedBeacons) {
                mFoundBeacons.put(b.macAddress, b);
            }
            L.i(loadedBeacons.size() + " history beacon scans loaded");

        } catch (JSONException e) {
            L.e("Could not read Beacon History from string: " + e);
            L.e(e);
        }
    }

    private void storeScannedBeacons() {
        // Saves every beacon in the map, not only recent ones, replacing the previously saved
        // list.
        BeaconScanHistoryStorage.storeBeaconScanHistory(mFoundBeacons.values());
        L.i("Beacon scan history stored with " + mFoundBeacons.size() + " entries");
    }
}
