// Stand-in for the AltBeacon library: the called members only. Scans through Android's LE scanner in
// cycles (scan period, then the between-scan period), parses each advertisement with the registered
// layouts, and at the end of each scan period tells the range notifiers which beacons each ranged
// region saw and the monitor notifiers when a region is entered or left.
package org.altbeacon.beacon;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.util.SparseArray;

import org.altbeacon.beacon.service.RssiFilter;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeaconManager {
    private static BeaconManager sInstance;
    private static Class<?> sRssiFilterImplClass = RunningAverageRssiFilter.class;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BeaconParser> mParsers = new CopyOnWriteArrayList<>();
    private final List<RangeNotifier> mRangeNotifiers = new CopyOnWriteArrayList<>();
    private final List<MonitorNotifier> mMonitorNotifiers = new CopyOnWriteArrayList<>();
    private final List<BeaconConsumer> mConsumers = new CopyOnWriteArrayList<>();
    private final List<Region> mRangedRegions = new CopyOnWriteArrayList<>();
    private final Map<Region, Boolean> mMonitoredRegions = new LinkedHashMap<>();
    private final Map<String, Beacon> mCycleBeacons = new LinkedHashMap<>();
    private final Map<String, RssiFilter> mRssiFilters = new HashMap<>();
    private final Map<String, List<Long>> mExtraFields = new HashMap<>();
    private long mForegroundScanPeriod = 1100, mForegroundBetweenScanPeriod = 0;
    private long mBackgroundScanPeriod = 10000, mBackgroundBetweenScanPeriod = 300000;
    private boolean mBackgroundMode;
    private boolean mScanning;
    private boolean mCycling;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onAdvertisement(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) onAdvertisement(result);
        }
    };

    private BeaconManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (sInstance == null) {
            sInstance = new BeaconManager(context);
        }
        return sInstance;
    }

    public static void setRssiFilterImplClass(Class<?> cls) {
        sRssiFilterImplClass = cls;
    }

    public static Class<?> getRssiFilterImplClass() {
        return sRssiFilterImplClass;
    }

    public List<BeaconParser> getBeaconParsers() {
        return mParsers;
    }

    public void setForegroundScanPeriod(long millis) {
        mForegroundScanPeriod = millis;
    }

    public void setForegroundBetweenScanPeriod(long millis) {
        mForegroundBetweenScanPeriod = millis;
    }

    public void setBackgroundScanPeriod(long millis) {
        mBackgroundScanPeriod = millis;
    }

    public void setBackgroundBetweenScanPeriod(long millis) {
        mBackgroundBetweenScanPeriod = millis;
    }

    public void updateScanPeriods() throws RemoteException {
        // Each cycle reads the periods when it starts, so a running scan takes them on its next cycle.
    }

    public void setBackgroundMode(boolean backgroundMode) {
        mBackgroundMode = backgroundMode;
    }

    public void setEnableScheduledScanJobs(boolean enabled) {
        // Scans always run in this process; there are no scheduled jobs to switch.
    }

    /**
     * AltBeacon throws IllegalStateException when this is called while a consumer is bound. This
     * stub accepts it at any time and ignores both arguments.
     */
    public void enableForegroundServiceScanning(Notification notification, int notificationId) {
        // The caller's own service shows the notification; scanning runs in its process.
    }

    public void disableForegroundServiceScanning() {
    }

    public void addRangeNotifier(RangeNotifier notifier) {
        mRangeNotifiers.add(notifier);
    }

    public void removeAllRangeNotifiers() {
        mRangeNotifiers.clear();
    }

    public void addMonitorNotifier(MonitorNotifier notifier) {
        mMonitorNotifiers.add(notifier);
    }

    public void removeAllMonitorNotifiers() {
        mMonitorNotifiers.clear();
    }

    /**
     * AltBeacon binds its scanning service through consumer.bindService. This stub never calls it
     * and posts onBeaconServiceConnect to the main thread instead, skipping it when the consumer
     * was unbound before the post ran.
     */
    public void bind(final BeaconConsumer consumer) {
        if (!mConsumers.contains(consumer)) {
            mConsumers.add(consumer);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mConsumers.contains(consumer)) consumer.onBeaconServiceConnect();
                }
            });
        }
    }

    public void unbind(BeaconConsumer consumer) {
        mConsumers.remove(consumer);
        if (mConsumers.isEmpty()) {
            mRangedRegions.clear();
            synchronized (mMonitoredRegions) {
                mMonitoredRegions.clear();
            }
            updateCycle();
        }
    }

    /**
     * AltBeacon throws RemoteException here when no consumer is bound, but this stub starts
     * ranging without one. Removing the region first means a repeated region moves to the end of
     * the list rather than appearing twice.
     */
    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        mRangedRegions.remove(region);
        mRangedRegions.add(region);
        updateCycle();
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        mRangedRegions.remove(region);
        updateCycle();
    }

    public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        synchronized (mMonitoredRegions) {
            mMonitoredRegions.put(region, false);
        }
        updateCycle();
    }

    public void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        synchronized (mMonitoredRegions) {
            mMonitoredRegions.remove(region);
        }
        updateCycle();
    }

    private boolean hasRegions() {
        synchronized (mMonitoredRegions) {
            return !mRangedRegions.isEmpty() || !mMonitoredRegions.isEmpty();
        }
    }

    private void updateCycle() {
        if (hasRegions() && !mCycling) {
            mCycling = true;
            startScanPeriod();
        } else if (!hasRegions() && mCycling) {
            mCycling = false;
            mHandler.removeCallbacks(mStartScan);
            mHandler.removeCallbacks(mEndScan);
            stopScan();
        }
    }

    private final Runnable mStartScan = new Runnable() {
        @Override
        public void run() {
            startScanPeriod();
        }
    };

    private final Runnable mEndScan = new Runnable() {
        @Override
        public void run() {
            long between = mBackgroundMode ? mBackgroundBetweenScanPeriod : mForegroundBetweenScanPeriod;
            if (between > 0) {
                stopScan();
            }
            deliverCycle();
            if (!mCycling) {
                return;
            }
            if (between > 0) {
                mHandler.postDelayed(mStartScan, between);
            } else {
                startScanPeriod();
            }
        }
    };

    private void startScanPeriod() {
        if (!mScanning) {
            BluetoothLeScanner scanner = getScanner();
            if (scanner != null) {
                scanner.startScan(mScanCallback);
                mScanning = true;
            }
        }
        mHandler.postDelayed(mEndScan, mBackgroundMode ? mBackgroundScanPeriod : mForegroundScanPeriod);
    }

    private void stopScan() {
        if (mScanning) {
            BluetoothLeScanner scanner = getScanner();
            if (scanner != null) {
                scanner.stopScan(mScanCallback);
            }
            mScanning = false;
        }
    }

    private BluetoothLeScanner getScanner() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        return adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
    }

    private void onAdvertisement(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null) {
            return;
        }
        String address = result.getDevice() != null ? result.getDevice().getAddress() : null;
        List<byte[]> blocks = new ArrayList<>();
        SparseArray<byte[]> manufacturerData = record.getManufacturerSpecificData();
        for (int i = 0; manufacturerData != null && i < manufacturerData.size(); i++) {
            blocks.add(withId(manufacturerData.keyAt(i), manufacturerData.valueAt(i)));
        }
        Map<ParcelUuid, byte[]> serviceData = record.getServiceData();
        if (serviceData != null) {
            for (Map.Entry<ParcelUuid, byte[]> e : serviceData.entrySet()) {
                // Bits 32 to 47 of a Bluetooth base UUID hold its 16-bit short form, so
                // 0000feaa-0000-1000-8000-00805f9b34fb gives 0xfeaa.
                int uuid16 = (int) ((e.getKey().getUuid().getMostSignificantBits() >>> 32) & 0xffff);
                blocks.add(withId(uuid16, e.getValue()));
            }
        }
        for (byte[] block : blocks) {
            for (BeaconParser parser : mParsers) {
                Beacon beacon = parser.fromScanData(block, result.getRssi(), address, record.getDeviceName());
                if (beacon != null) {
                    onBeacon(parser, beacon);
                    break;
                }
            }
        }
    }

    private synchronized void onBeacon(BeaconParser parser, Beacon beacon) {
        if (parser.isExtraFrame()) {
            mExtraFields.put(beacon.mBluetoothAddress, beacon.mDataFields);
            return;
        }
        String key = beacon.mBluetoothAddress + beacon.mIdentifiers;
        RssiFilter filter = mRssiFilters.get(key);
        if (filter == null || filter.getClass() != sRssiFilterImplClass) {
            try {
                filter = (RssiFilter) sRssiFilterImplClass.newInstance();
            } catch (Exception e) {
                filter = new RunningAverageRssiFilter();
            }
            mRssiFilters.put(key, filter);
        }
        filter.addMeasurement(beacon.mRssi);
        mCycleBeacons.put(key, beacon);
    }

    private void deliverCycle() {
        List<Beacon> seen = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, Beacon> e : mCycleBeacons.entrySet()) {
                Beacon beacon = e.getValue();
                RssiFilter filter = mRssiFilters.get(e.getKey());
                if (filter != null && !filter.noMeasurementsAvailable()) {
                    beacon.mRunningAverageRssi = filter.calculateRssi();
                }
                List<Long> extra = mExtraFields.get(beacon.mBluetoothAddress);
                if (extra != null) {
                    beacon.mExtraDataFields = new ArrayList<>(extra);
                }
                seen.add(beacon);
            }
            mCycleBeacons.clear();
        }
        for (Region region : mRangedRegions) {
            List<Beacon> inRegion = new ArrayList<>();
            for (Beacon beacon : seen) {
                if (region.matchesBeacon(beacon)) inRegion.add(beacon);
            }
            for (RangeNotifier notifier : mRangeNotifiers) {
                notifier.didRangeBeaconsInRegion(inRegion, region);
            }
        }
        Map<Region, Boolean> monitored;
        synchronized (mMonitoredRegions) {
            monitored = new LinkedHashMap<>(mMonitoredRegions);
        }
        for (Map.Entry<Region, Boolean> e : monitored.entrySet()) {
            boolean inside = false;
            for (Beacon beacon : seen) {
                inside |= e.getKey().matchesBeacon(beacon);
            }
            // AltBeacon reports an exit only after the region has gone unseen for its exit period,
            // ten seconds by default. This stub reports it at the end of the first scan period in
            // which no beacon matches. A newly monitored region starts as outside, so an entry is
            // always its first report.
            if (inside == e.getValue()) {
                continue;
            }
            synchronized (mMonitoredRegions) {
                if (mMonitoredRegions.containsKey(e.getKey())) mMonitoredRegions.put(e.getKey(), inside);
            }
            for (MonitorNotifier notifier : mMonitorNotifiers) {
                if (inside) notifier.didEnterRegion(e.getKey());
                else notifier.didExitRegion(e.getKey());
                notifier.didDetermineStateForRegion(inside ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, e.getKey());
            }
        }
    }

    /**
     * AltBeacon hands its parsers the raw advertisement bytes. This stub hands them one block per
     * manufacturer or service data entry: the 16-bit id, low byte first, then the payload. So id
     * 0x1234 with payload {0x02, 0x15} gives {0x34, 0x12, 0x02, 0x15}.
     */
    private static byte[] withId(int id, byte[] payload) {
        byte[] block = new byte[payload.length + 2];
        block[0] = (byte) id;
        block[1] = (byte) (id >> 8);
        System.arraycopy(payload, 0, block, 2, payload.length);
        return block;
    }
}
