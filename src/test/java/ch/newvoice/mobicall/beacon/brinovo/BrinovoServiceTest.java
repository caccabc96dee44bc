/*
 * Checks indoor positioning end to end under Robolectric. Preferences point the beacon service at
 * a local HTTP backend from DataModuleTest, NApplication.startServices queues the service start,
 * and the test builds BrinovoService from that same intent. Once the service reports started,
 * synthetic LE scan results are pushed into every registered scan callback while the main looper
 * advances virtual time, until a location name appears. That service instance is then bound into
 * the test activity, and a MobiService is asked for alarm location data, so one position is
 * checked in the service, on the screen and in the alarm. The position is read through
 * BrinovoService's static getters, which is how it reaches all three.
 */
package ch.newvoice.mobicall.beacon.brinovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;

import ch.newvoice.mobicall.beacon.BrinovoPositionTestActivity;

import com.brinovo.android.backspin.data.DataModuleTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Indoor positioning as the app runs it: NApplication starts BrinovoService, the service loads the
 * root venue from the backend stand-in, and beacons heard through the LE scanner give a position,
 * a room and a floor that the test screen shows and an alarm's location data carries.
 */
@RunWith(RobolectricTestRunner.class)
public class BrinovoServiceTest {

    /**
     * Written into each advertisement by advertise as its 16 UUID bytes, as two big-endian longs
     * (ByteBuffer's default order).
     */
    private static final UUID BEACON_UUID = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");

    private HttpServer server;
    /**
     * Stays null if the test fails before the service is built, which is why tearDown checks it.
     */
    private ServiceController<BrinovoService> service;

    /**
     * Runs even after a failed assertion: the service is destroyed first, then the HTTP server
     * stops; stop(0) closes without waiting for exchanges in flight.
     */
    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void beaconsHeardGiveTheRoomThatScreenAndAlarmShow() throws Exception {
        // The server must be running first because its ephemeral port goes into brinovo_server
        // below.
        server = DataModuleTest.startBackend();
        NApplication app = NApplication.CONTEXT;
        // commit writes synchronously, so every setting is stored before the services are started
        // further down.
        NApplication.getApplicationSharedPreferences().edit()
                .putBoolean("cbEnableBrinovo", true)
                .putBoolean("cbEnableNativeBeaconLocation", false)
                .putString("brinovo_server", "http://127.0.0.1:" + server.getAddress().getPort())
                .putString("brinovo_authKey", "c3WfihRoqH8sn6F0")
                .putString("fvdRootVenue", "Clinic")
                .putBoolean("sendBrinovoZoneData", true)
                .commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);

        WorkManager.initialize(app, new Configuration.Builder().build());
        NApplication.startServices(app);
        Intent started = null;
        // Drains every queued startService intent and keeps the last one whose component is
        // BrinovoService; intents for other services are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (new ComponentName(app, BrinovoService.class).equals(intent.getComponent())) {
                started = intent;
            }
        }
        assertNotNull("NApplication starts BrinovoService", started);
        // Building from the captured intent means onStartCommand gets exactly what NApplication
        // sent; startCommand(0, 1) passes flags 0 and start id 1.
        service = Robolectric.buildService(BrinovoService.class, started).create().startCommand(0, 1);
        // waitFor both drains the main looper and sleeps in wall time, so the service can finish
        // its start even if part of it runs on other threads.
        waitFor(BrinovoService::isServiceStarted);
        // The venue data served by the local backend yields exactly two beacons.
        assertEquals(2, service.get().getBrinovoBeaconCount());

        // Nothing heard: no position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds of virtual time with no scan result leave the location null, so the
        // position asserted later comes from the advertisements alone.
        assertNull(BrinovoService.getLastKnownLocation());

        // The entrance beacon is heard.
        for (int i = 0; i < 30 && BrinovoService.getLastKnownLocation() == null; i++) {
            // Up to 30 rounds, each one advertisement at RSSI -58 followed by 1.1 s of virtual
            // time; the loop ends once a location name appears, so at most 30 × 1.1 = 33 s are
            // simulated.
            advertise(adapter, "AA:BB:CC:00:00:01", 1, -58);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        // The beacon with major 100 and minor 1 resolves to the entrance hall on level 0.
        assertEquals("Entrance hall", BrinovoService.getLastKnownLocation());
        assertEquals(0, service.get().getLastKnownVenueLocation().getLevelNumber());
        assertFalse(BrinovoService.getAllBrinovoLocationHistories().isEmpty());
        assertFalse(BrinovoService.getAllBrinovoBeaconHistories().isEmpty());
        // The metadata map is keyed by createMetaDataMapKey, so the key built here from the first
        // known beacon must match the key the service stored.
        assertTrue(service.get().getBeaconMetaData().containsKey(
                BrinovoService.createMetaDataMapKey(service.get().getAllKnownBeacons().get(0))));

        // The test screen shows room and floor.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BrinovoService.class), service.get().onBind(started));
        // setup() runs create, start and resume; the activity's bindService gets the binder
        // registered just above, that is the running instance, not a new service.
        BrinovoPositionTestActivity screen = Robolectric.buildActivity(BrinovoPositionTestActivity.class).setup().get();
        // Idling delivers the bind callback and any UI updates it posts before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Entrance hall", ((TextView) screen.findViewById(R.id.brinovoRoomNameTV)).getText().toString());
        // Level 0 appears in the floor view as the plain text 0.
        assertEquals("0", ((TextView) screen.findViewById(R.id.brinovoFloorNameTV)).getText().toString());

        // An alarm launched now carries the room as its location.
        MobiService mobiService = Robolectric.buildService(MobiService.class).create().startCommand(0, 1).get();
        // The Wi-Fi scan result list is set empty before the alarm's location data is read.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        assertEquals("Entrance hall", mobiService.getLocationData().getLocationName());
    }

    /** One iBeacon advertisement, as the LE scanner reports it. */
    private static void advertise(BluetoothAdapter adapter, String address, int minor, int rssi) {
        // 30 bytes in all: 9 leading bytes, 16 UUID bytes, 2 for major, 2 for minor and 1 signed
        // power byte (9 + 16 + 2 + 2 + 1).
        ByteBuffer bytes = ByteBuffer.allocate(30);
        // These 9 leading bytes are identical for every beacon; only the minor and the RSSI vary
        // between calls.
        bytes.put(new byte[]{2, 1, 6, 26, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15});
        bytes.putLong(BEACON_UUID.getMostSignificantBits()).putLong(BEACON_UUID.getLeastSignificantBits());
        // Major is fixed at 100, the caller's minor is written as its low 16 bits, and the
        // trailing byte is -59.
        bytes.putShort((short) 100).putShort((short) minor).put((byte) -59);
        // The address selects the remote device object; the timestamp comes from System.nanoTime.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(bytes.array()),
                rssi, System.nanoTime());
        // The callback list is copied first, so a callback that stops or restarts the scan while
        // handling this result cannot change the list during iteration.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * Polls for up to 20 s of wall time, idling the main looper between 10 ms sleeps; the final
     * assert checks once more, so a condition that turned true in the last round still passes.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
