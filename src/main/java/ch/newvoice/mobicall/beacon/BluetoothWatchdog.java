/*
 * Checks that BLE scanning still delivers results and power-cycles the adapter when it does not.
 * Five seconds after start, and on each screen-on broadcast, runCheckIfNecessary passes a chain of
 * gates (started, context, screen interactive, a scanning preference, one minute since the last
 * check, permissions, adapter present and enabled). It then calls runCheck, which starts an
 * unfiltered LE scan with a WatchdogScanCallback. After 2.5 s a main-looper job stops the scan,
 * and checkScanResult reads the callback's flag. If no result arrived, the adapter is disabled and
 * re-enabled 800 ms later; lastCheckTimeStamp is the shared state that throttles checks.
 */
package ch.newvoice.mobicall.beacon;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import at.newvoice.mobicall.NApplication;

import ch.newvoice.mobicall.log.L;

/**
 * Runs a short BLE test scan when the screen turns on and power-cycles the Bluetooth adapter
 * if the scan delivers no results.
 */
public class BluetoothWatchdog {
    /**
     * Eager singleton; nothing runs until start(context) sets started, because every check path
     * tests that flag first.
     */
    public static final BluetoothWatchdog instance = new BluetoothWatchdog();

    //region Constants

    private static final long CHECK_SCAN_DURATION_MS = 2500;

    /**
     * One minute, 60,000 ms, compared with a strict greater-than in
     * enoughTimeSinceLastCheckPassed.
     */
    private static final long MIN_TIME_BETWEEN_CHECKS_MS = 1 * 60 * 1000;

    /**
     * Gap between disable() and the scheduled enable() during a power cycle.
     */
    private static final long POWER_OFF_TIME_MS = 800;

    //endregion

    //region Fields

    private Context applicationContext;

    /**
     * The first check, the end of each test scan and each re-enable are all posted here, so they
     * run on the main looper.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Created once so start posts a single Runnable; it is posted only from start, and later
     * checks come from screen-on broadcasts.
     */
    private final Runnable checkJob = this::runCheckIfNecessary;

    /**
     * Starts at 0, so the first check always passes the throttle: current time minus 0 is far
     * above one minute.
     */
    private long lastCheckTimeStamp;

    /**
     * Runs the same gated check on every ACTION_SCREEN_ON; the one-minute throttle keeps repeated
     * screen toggles from starting a scan each time.
     */
    private final BroadcastReceiver onScreenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runCheckIfNecessary();
        }
    };

    /**
     * Guards the init logic. Call start(context) on app launch.
     */
    private boolean started = false;

    //endregion

    //region Public

    public void start(Context context) {
        // Besides the context, this guard keeps the receiver from being registered twice and the
        // first check from being posted twice.
        if (started) {
            return; // Don't call start(...) if the watchdog is already running!
        }

        // The application context is kept, not the caller's, so this long-lived singleton holds no
        // Activity.
        applicationContext = context.getApplicationContext();
        started = true;

        registerReceiver(applicationContext);

        // Plan the first check
        mainThreadHandler.postDelayed(checkJob, 5000);
    }

    //endregion

    //region Private

    private void registerReceiver(Context context) {
        // ACTION_SCREEN_ON is delivered only to receivers registered at runtime, so it is
        // registered here in code.
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(onScreenOnReceiver, screenStateFilter);
    }

    /**
     * Each gate logs and returns early; only when all pass does runCheck start a scan.
     * lastCheckTimeStamp changes only inside runCheck, so a skipped check does not push back the
     * next one.
     */
    private void runCheckIfNecessary() {
        if (!started) {
            return;
        }

        if (applicationContext == null) {
            L.e("(BluetoothWatchdog) Not running check job: No context set!");
            return;
        }
        if (!isScreenOn()) {
            L.d("(BluetoothWatchdog) Not running check job: Screen is off");
            return;
        }

        if (!usesBluetoothScanning()) {
            L.d("(BluetoothWatchdog) Not running check: No BLE scanning in app required.");
            return;
        }
        if (!enoughTimeSinceLastCheckPassed()) {
            L.d("(BluetoothWatchdog) Not running check: Last check is too recent.");
            return;
        }
        if (!requiredPermissionsGranted()) {
            L.w("(BluetoothWatchdog) Not running check: Required permissions not given.");
            return;
        }

        // getBluetoothLeScanner() returns null while the adapter is off, so a disabled adapter can
        // also stop here before the isEnabled test below.
        BluetoothManager bluetoothManager = (BluetoothManager) applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null || bluetoothManager.getAdapter() == null || bluetoothManager.getAdapter().getBluetoothLeScanner() == null) {
            L.e("(BluetoothWatchdog) Not running BluetoothWatchdog check: No Bluetooth present!");
            return;
        }

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            L.w("(BluetoothWatchdog) Not running BluetoothWatchdog check: Bluetooth disabled!");
            return;
        }
        BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();

        runCheck(bluetoothAdapter, leScanner);
    }

    private boolean requiredPermissionsGranted() {
        // Before Android 12 the BLUETOOTH_SCAN and BLUETOOTH_CONNECT runtime permissions do not
        // exist, so nothing needs checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        if (applicationContext == null) {
            L.e("No application context set! Can't check permissions! Will not scan.");
            return false;
        }

        boolean hasBluetoothScan = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        boolean hasBluetoothConnect = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        // Both are required: scanning needs BLUETOOTH_SCAN, and the disable/enable power cycle
        // needs BLUETOOTH_CONNECT.
        return hasBluetoothScan && hasBluetoothConnect;
    }

    private void runCheck(BluetoothAdapter bluetoothAdapter, BluetoothLeScanner leScanner) {
        // Stamped when the scan starts, so a screen-on during the 2.5 s test scan is rejected by
        // the throttle.
        lastCheckTimeStamp = System.currentTimeMillis();
        L.d("(BluetoothWatchdog) Running scan test..");

        WatchdogScanCallback scanCallback = new WatchdogScanCallback(bluetoothAdapter, leScanner);
        // Default settings and no filter, so an advertisement from any nearby BLE device counts as
        // a result.
        leScanner.startScan(scanCallback);

        // Runs after the full 2.5 s even if the callback already stopped the scan on an early
        // result; the verdict is always taken at this point.
        mainThreadHandler.postDelayed(() -> {
            leScanner.stopScan(scanCallback);
            checkScanResult(scanCallback);
        }, CHECK_SCAN_DURATION_MS);
    }

    private void checkScanResult(WatchdogScanCallback callbackStats) {
        // Only onScanResult sets this flag; a scan that fails through onScanFailed leaves it false
        // and so also leads to a power cycle.
        if (callbackStats.scanSuccess) {
            L.d("(BluetoothWatchdog) Bluetooth check was successful (results found). Checking again later.");
            return;
        }

        L.w("(BluetoothWatchdog) NO scan results found in check! Power-cycling Bluetooth!");
        // If disable throws, the method returns before the re-enable is scheduled, so the adapter
        // state is left as it was.
        try {
            callbackStats.bluetoothAdapter.disable();
            L.h("(BluetoothWatchdog) Bluetooth DISABLED ...");
        } catch (Exception e) {
            L.e("(BluetoothWatchdog) Could NOT disable Bluetooth: " + e);
            return;
        }

        // Re-enable runs POWER_OFF_TIME_MS later on the main looper; a failure here is only
        // logged.
        mainThreadHandler.postDelayed(() -> {
            try {
                callbackStats.bluetoothAdapter.enable();
                L.h("(BluetoothWatchdog) ... Bluetooth RE-ENABLED!");
            } catch (Exception e) {
                L.e("(BluetoothWatchdog) Could NOT re-enable Bluetooth: " + e);
            }
        }, POWER_OFF_TIME_MS);
    }

    private boolean enoughTimeSinceLastCheckPassed() {
        // Example: last check at t=0 and a call at t=60,000 gives 60,000 > 60,000, false, so the
        // check is skipped; at t=60,001 it runs.
        return System.currentTimeMillis() - lastCheckTimeStamp > MIN_TIME_BETWEEN_CHECKS_MS;
    }

    private boolean usesBluetoothScanning() {
        // Either preference turns the watchdog on; both default to false, so with no stored values
        // no test scan is ever started.
        boolean nativeBeaconLocation = NApplication.getApplicationSharedPreferences().getBoolean("cbEnableNativeBeaconLocation", false);
        boolean brinovoForTracking = NApplication.getApplicationSharedPreferences().getBoolean("cbEnableBrinovo", false);
        return nativeBeaconLocation || brinovoForTracking;
    }

    private boolean isScreenOn() {
        if (applicationContext == null) {
            L.e("(BluetoothWatchdog) Can't check if the screen is on: No context!");
            return false;
        }

        PowerManager powerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
        // isInteractive() is true while the screen is on, which keeps test scans to times the
        // device is in use.
        return powerManager.isInteractive();
    }

    //endregion

    //region Inner Classes

    private static class WatchdogScanCallback extends ScanCallback {
        /**
         * Kept so checkScanResult power-cycles the same adapter the test scan ran on.
         */
        private final BluetoothAdapter bluetoothAdapter;
        private final BluetoothLeScanner bluetoothLeScanner;
        /**
         * Read by checkScanResult after the scan window closes; false until the first result
         * arrives.
         */
        public boolean scanSuccess;

        public WatchdogScanCallback(BluetoothAdapter bluetoothAdapter, BluetoothLeScanner bluetoothLeScanner) {
            this.bluetoothAdapter = bluetoothAdapter;
            this.bluetoothLeScanner = bluetoothLeScanner;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // One result is enough to prove scanning works, so the flag is set and the scan ends
            // at once.
            scanSuccess = true;
            bluetoothLeScanner.stopScan(this); // We can stop the scan quickly if we know we have scan results!
        }

        @Override
        public void onScanFailed(int errorCode) {
            // scanSuccess stays false here, so the check that follows treats a failed scan like an
            // empty one.
            L.e("(BluetoothWatchdog) Scanning FAILED with errorCode " + errorCode);
            bluetoothLeScanner.stopScan(this); // Stop the failed scan
        }
    }

    //endregion
}
