/*
 * Checks the beacon path under Robolectric with Bluetooth switched on by DeviceTestHelpers. With
 * native beacon location enabled, NApplication.startServices must start AndroidApiBeaconService. A
 * scan result handed to every scan callback registered on the shadow scanner must then appear in
 * the service's recent beacons with its address, major, minor, signal strength and transmit power.
 * Further tests check that BeaconService with position polling stops scanning after its scan
 * period, and that the Kalman filter's estimate lies between its samples. Services are stopped
 * before and after the service tests.
 */
package ch.newvoice.mobicall.beacon.androidApi;

import static at.newvoice.mobicall.DeviceTestHelpers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.SystemClock;

import androidx.startup.InitializationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.beacon.Beacon;
import ch.newvoice.mobicall.beacon.BeaconService;
import ch.newvoice.mobicall.beacon.filter.KalmanRssiFilter;

/** With native beacon location on, the app starts the beacon service, and a scan result fills its beacon list. */
@RunWith(RobolectricTestRunner.class)
public class BeaconScanTest {

    @Test
    public void scanResultFillsBeaconList() {
        BluetoothAdapter adapter = bluetoothOn();
        startServicesWithBeaconLocation();
        List<String> started = new ArrayList<>();
        // Drains the started-service queue into class names, so a failing check lists every
        // service that did start.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) started.add(i.getComponent().getClassName());
        assertTrue(started.toString(), started.contains(AndroidApiBeaconService.class.getName()));
        // The test builds this instance itself so it can read its beacon list; the result reaches
        // it through the callbacks registered on the scanner.
        AndroidApiBeaconService service = Robolectric.buildService(AndroidApiBeaconService.class).create().startCommand(0, 1).get();

        // iBeacon frame: flags, then Apple's manufacturer data 02 15, UUID, major 0x0102, minor 0x0304, tx -59
        byte[] frame = {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15,
                0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66,
                0x01, 0x02, 0x03, 0x04, (byte) 0xC5};
        // Major bytes 01 02 give 0x0102 = 258 and minor bytes 03 04 give 0x0304 = 772; the signal
        // strength of -61 comes with the result, not from the frame.
        deliverScanResult(adapter, "AA:BB:CC:DD:EE:03", frame, -61);

        List<Beacon> beacons = service.getRecentBeacons();
        assertEquals(1, beacons.size());
        assertEquals("AA:BB:CC:DD:EE:03", beacons.get(0).macAddress);
        assertEquals(258, beacons.get(0).getMajorInt());
        assertEquals(772, beacons.get(0).getMinorInt());
        assertEquals(-61, beacons.get(0).getLatestRssi());
    }

    @Test
    public void eddystoneFrameKeepsItsNegativeTxPower() {
        BluetoothAdapter adapter = bluetoothOn();
        startServicesWithBeaconLocation();
        AndroidApiBeaconService service = Robolectric.buildService(AndroidApiBeaconService.class).create().startCommand(0, 1).get();

        // Eddystone UID frame: flags, service list AAFE, service data AAFE, frame type 00, tx -20, namespace and instance, reserved
        byte[] frame = {2, 1, 6, 3, 3, (byte) 0xAA, (byte) 0xFE, 23, 0x16, (byte) 0xAA, (byte) 0xFE, 0x00, (byte) 0xEC,
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 0, 0};
        deliverScanResult(adapter, "AA:BB:CC:DD:EE:04", frame, -70);

        // Transmit byte 0xEC read as signed is -20; read as unsigned it would be 236.
        assertEquals(Integer.valueOf(-20), service.getRecentBeacons().get(0).txPower);
    }

    @Test
    public void positionPollingSpacesTheAltBeaconScansByItsInterval() {
        BluetoothAdapter adapter = bluetoothOn();
        // The interval of 60 s is stored as a string, as the preference holds it.
        NApplication.getApplicationSharedPreferences().edit().putBoolean("cbPollPosition", true).putString("uiPollPositionInterval", "60").commit();
        ServiceController<BeaconService> service = Robolectric.buildService(BeaconService.class).create().startCommand(0, 1);
        idle();
        // Exactly one scan is active right after the service starts.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());

        // the scan period of 1.1 s is over, and the next scan waits for the poll interval of 60 s
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Two seconds pass the 1.1 s scan period but not the 60 s interval, so no scan may be
        // active.
        assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
        service.destroy();
    }

    @Test
    public void kalmanFilterEstimateLiesAmongItsSamples() {
        KalmanRssiFilter filter = new KalmanRssiFilter();
        // Samples -80, -60, -60; the estimate must lie strictly between -80 and -60, where a plain
        // mean would be about -66.7.
        filter.addMeasurement(-80);
        filter.addMeasurement(-60);
        filter.addMeasurement(-60);
        double rssi = filter.calculateRssi();
        assertTrue(String.valueOf(rssi), rssi > -80 && rssi < -60);
    }

    private static void startServicesWithBeaconLocation() {
        NApplication.stopService(app()); // startServices runs once a process: an earlier test may have run it
        // Stopped first, then the flag is stored, so startServices reads the enabled beacon
        // location.
        NApplication.getApplicationSharedPreferences().edit().putBoolean("cbEnableNativeBeaconLocation", true).commit();
        // the manifest's startup provider (WorkManager, used by the location settings watchdog)
        Robolectric.setupContentProvider(InitializationProvider.class, "at.newvoice.mobicall.androidx-startup");
        NApplication.startServices(app());
    }

    private static void deliverScanResult(BluetoothAdapter adapter, String address, byte[] frame, int rssi) {
        // parseFromBytes is a hidden platform method, so reflection turns the raw frame into a
        // ScanRecord.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes", ClassParameter.from(byte[].class, frame));
        // Timestamped with the current elapsed realtime, as a live scan result would be.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), record, rssi, SystemClock.elapsedRealtimeNanos());
        // Every registered callback gets the result with the all-matches callback type.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // Runs the work the callbacks posted before the caller reads the beacon list.
        idle();
    }

    @After
    public void stopServices() {
        // Stops the services after every test, including those that never started them.
        NApplication.stopService(app());
    }
}
