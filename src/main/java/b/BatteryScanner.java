/*
 * Collects battery levels from BLE advertisements between a start() and a stop() call. start()
 * records the beacon source, empties the result list and registers a processing callback with the
 * platform scanner. Each single or batched result is parsed into beacon packets and matched
 * against the source's known beacons, and each match appends one timestamped battery entry. stop()
 * hands the listener a copy of the entries, then stops the scan with the callback held in the
 * shared field.
 */
package b;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.brinovo.android.backspin.common.log.Logger;
import com.brinovo.android.backspin.common.model.Beacon;
import com.brinovo.android.backspin.scan.model.BeaconBatteryScanEntity;
import com.brinovo.android.backspin.scan.model.BeaconScanEntry;

import java.util.ArrayList;
import java.util.List;

public class BatteryScanner {


    /**
     * ScanCallback is used for the android framework to provide us with scan
     * results. It is replaced by a processing callback when a scan is started.
     */
    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
        }
    };


    private beaconscan.BeaconScanProcessor beaconSource;
    private List<BeaconBatteryScanEntity> batteryEntries = new ArrayList<>();

    /**
     * Resolves a parsed uuid/major/minor in two steps. The source first matches a query entry
     * built by createScanEntry, then the known beacons are searched one by one for an identifier
     * equal to the match's. Returns null if either step finds nothing.
     */
    private Beacon findBeacon(String uuid, int major, int minor)
    {
        BeaconScanEntry scanEntryIdentifier = beaconSource.matchEntry(createScanEntry(uuid, major, minor));
        if (scanEntryIdentifier != null) {
            for (Beacon beacon : beaconSource.getKnownBeacons()) {
                if (beacon.getBeaconIdentifier().equals(scanEntryIdentifier.getBeaconIdentifier())) {
                    return beacon;
                }
            }
        }
        return null;
    }

    public interface ResultListener
    {
        void onResult(List<BeaconBatteryScanEntity> batteryEntries);
    }

    private BluetoothLeScanner scanner;

    /**
     * getBluetoothLeScanner may return null, so start() and stop() check the scanner instead of
     * the constructor.
     */
    public BatteryScanner(BluetoothManager manager)
    {
        scanner = manager.getAdapter().getBluetoothLeScanner();
    }

    public void start(beaconscan.BeaconScanProcessor beaconSource)
    {
        if (scanner == null) {

            Logger.Scan.e("Could not scan for battery states. BLE not available");
            return;
        }

        this.beaconSource = beaconSource;
        // Each start() begins a fresh result set, so earlier entries survive only in the copy
        // handed out by stop().
        batteryEntries.clear();

        startScan();
    }

    private void startScan()
    {
        // Kept in the field so that stop() passes this same instance to stopScan, since the
        // platform identifies the scan to stop by its callback object.
        scanCallback = new ScanCallback() {

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                for (ScanResult result : results) {
                    processResult(result);
                }
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                processResult(result);
            }
        };

        scanner.startScan(scanCallback);
    }

    private void processResult(ScanResult result)
    {
        // A null filter type parses every AD structure in the raw record, and structures too short
        // for the beacon layout are dropped inside parseAll.
        List<BeaconPacket> beaconPacketList = BeaconPacket.parseAll(
                result.getScanRecord().getBytes(), result.getScanRecord().getServiceData(), null);
        if (!beaconPacketList.isEmpty()) {
            // Only the first parsed packet of an advertisement is used, and entries are never
            // de-duplicated, so a beacon heard repeatedly adds one entry per advertisement.
            BeaconPacket beaconPacket = beaconPacketList.get(0);
            Beacon beacon = findBeacon(
                    beaconPacket.getUuidString(), beaconPacket.getMajor(), beaconPacket.getMinor());
            if (beacon != null) {
                Logger.Scan.i("BATTERY SCAN: " + result.getDevice().getName() + " " + beacon.getMajor() + ":" + beacon.getMinor() + " -> " + beaconPacket.getBattery());
                // When the packet carried no battery value, Integer.MIN_VALUE is stored as it is.
                batteryEntries.add(new BeaconBatteryScanEntity(beacon.getUuid(), beacon.getMajor(), beacon.getMinor(), beaconPacket.getBattery(), System.currentTimeMillis()));
            }
        }
    }

    public void stop(ResultListener listener)
    {
        // A copy is passed, so a later start() clearing the list leaves what the listener received
        // unchanged.
        listener.onResult(new ArrayList<>(batteryEntries));

        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    /**
     * Only uuid, major and minor carry data, and every other field is zero or an empty string.
     */
    private BeaconScanEntry createScanEntry(String uuid, int major, int minor) {
        return new BeaconScanEntry(0, "", "", 0, 0, 0L, uuid, major, minor);
    }

}
