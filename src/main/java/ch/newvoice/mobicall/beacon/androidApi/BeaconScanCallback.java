/*
 * Receives the platform's BLE results for one scan, turns each into a Beacon through BeaconParser
 * and hands it to AndroidApiBeaconScanner.onBeaconFound. When a parsed beacon carries battery
 * data, its newest RSSI measurement is flagged as having it. The filter flag is fixed at
 * construction, so a scan uses one setting throughout. Failures are logged and passed on to the
 * scanner.
 */
package ch.newvoice.mobicall.beacon.androidApi;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import at.newvoice.mobicall.beacon.Beacon;
import at.newvoice.mobicall.beacon.BeaconParser;
import at.newvoice.mobicall.beacon.RssiMeasurement;

import ch.newvoice.mobicall.log.L;

import java.util.List;

class BeaconScanCallback extends ScanCallback {
    private static final String LOG_TAG = "MCall";
    private final AndroidApiBeaconScanner mAndroidApiBeaconScanner;
    private final boolean mFilterForRecognizedBeacons;

    public BeaconScanCallback(AndroidApiBeaconScanner androidApiBeaconScanner, boolean filterForRecognizedBeacons) {
        mAndroidApiBeaconScanner = androidApiBeaconScanner;
        mFilterForRecognizedBeacons = filterForRecognizedBeacons;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        if (result == null) {
            Log.v(LOG_TAG, "Ignoring empty scan result");
            return;
        }

        Beacon beacon = BeaconParser.parse(result);

        // Flags the measurement from this frame, so the battery data is tied to that reading.
        if (beacon.hasBatteryPercentage() || beacon.hasBatteryVoltage()) {
            RssiMeasurement rssiMeasurement =  beacon.getLatestRssiMeasurement();
            if (rssiMeasurement != null){
                rssiMeasurement.setHasBatteryData(true);
            } else {
                L.e("Latest RSSI Measurement was null in scan frame! Bug!");
            }
        }

        // With filtering on, beacons whose isEmpty() is true never reach the scanner.
        if (mFilterForRecognizedBeacons && beacon.isEmpty()) {
            return;
        }

        mAndroidApiBeaconScanner.onBeaconFound(beacon);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        // The scanner sets no report delay, so the platform delivers results one at a time and
        // this path is not expected.
        Log.w(LOG_TAG, "OnBatchScanResults - should not have been called! Check scan command.");
    }

    @Override
    public void onScanFailed(int errorCode) {
        Log.w(LOG_TAG, "Scan failed! " + errorStringFromCode(errorCode));
        mAndroidApiBeaconScanner.onScanFailed(errorCode);
    }

    private String errorStringFromCode(int errorCode) {
        // Any other code, such as SCAN_FAILED_INTERNAL_ERROR, logs as "Unknown Error"; the numeric
        // code still goes to the scanner.
        switch (errorCode) {
            case SCAN_FAILED_ALREADY_STARTED:
                return "SCAN_FAILED_ALREADY_STARTED";
            case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                return "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
            case SCAN_FAILED_FEATURE_UNSUPPORTED:
                return "SCAN_FAILED_FEATURE_UNSUPPORTED";
            default:
                return "Unknown Error";
        }
    }
}
