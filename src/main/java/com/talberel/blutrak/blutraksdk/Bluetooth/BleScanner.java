/*
 * Scans for Bluetooth LE devices whose advertised name matches a ScanTargets name, and reports
 * either the first match's address or that the scan ended without one. startScan starts the scan
 * on a background thread and arms a timer that calls stopScan after the given seconds. The modern
 * ScanCallback forwards each result into legacyCallback, so both scan paths share one filter. A
 * match cancels the timer, sets found and stops the scan. From then on found keeps stopScan from
 * posting onScanStopped.
 */
package com.talberel.blutrak.blutraksdk.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.talberel.blutrak.blutraksdk.constants.ScanTargets;

public class BleScanner {

    private ScanListener listener;
    private Context context;
    private ScanCallback scanCallback;
    private BluetoothLeScanner scanner;
    private ScanSettings scanSettings;
    private BluetoothAdapter adapter;
    /**
     * Created on the constructing thread's Looper, so the stop timer runs there. It only ever
     * holds that timer, which lets a match clear it with removeCallbacksAndMessages(null).
     */
    private final Handler stopHandler = new Handler();
    /**
     * Set once a target matches. It makes later results return early and tells stopScan not to
     * report onScanStopped.
     */
    private Boolean found = false;
    private  Handler mainHandler = new Handler(Looper.getMainLooper());


    private BluetoothAdapter.LeScanCallback legacyCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Ignore devices with a weak signal
            if (rssi < -50) {
                return;
            }
            synchronized (found) {
                if (found) {
                    return;
                }
            }


            String name = device.getName();

            if (name != null) {
                String[] targets=ScanTargets.DEVICE_NAMES;
                for (String target:targets) {

                    if (target.equals(name) ) {
                        // Cancels the pending timed stop so the timer does not run stopScan a
                        // second time later.
                        stopHandler.removeCallbacksAndMessages(null);
                        synchronized (found) {

                            if (!found) {
                                found = true;
                            }
                        }
                        stopScan();
                        // Listener calls go through the main-thread handler, as onScanStopped does
                        // in stopScan.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDeviceFound(device.getAddress());
                            }
                        });
                    }
                }
            }
        }
    };

    public BleScanner(ScanListener listener, Context context) {

        this.listener = listener;
        this.context = context;

        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Unpacks the ScanResult so the signal, name and match logic lives only in
                // legacyCallback.
                legacyCallback.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());

            }
        };

        scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();

        ScanSettings.Builder mScanSettingBuilder = new ScanSettings.Builder();
        // Low-latency mode scans most aggressively, which fits the short timed scans started here.
        mScanSettingBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        scanSettings = mScanSettingBuilder.build();


    }

    public void stopScan() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Uses the same branch choice as startScan, so the callback that was registered is
                // the one unregistered.
                if (scanner != null) {
                    scanner.stopScan(scanCallback);
                } else if (adapter != null) {
                    adapter.stopLeScan(legacyCallback);

                }
                // With no match this is the timeout path, so the listener learns that the scan
                // ended empty.
                synchronized (found) {
                    if (!found) {
                        mainHandler.post(new Runnable(){
                           @Override
                            public void run() {
                               listener.onScanStopped();
                           }
                        });
                    }

                }


            }
        });
    }

    public void startScan(final int duration) {

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                if (scanner != null) {
                    scanner.startScan(ScanTargets.scanFilters(), scanSettings, scanCallback);
                } else if (adapter != null) {
                    adapter.startLeScan(legacyCallback);
                }
                // Stop scanning after the given number of seconds
                stopHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopScan();
                    }
                }, duration * 1000);
            }
        });


    }


    /**
     * Both callbacks are delivered through the main-thread handler. A device found suppresses
     * onScanStopped.
     */
    public interface ScanListener {

        void onScanStopped();

        void onDeviceFound(String address);
    }



}
