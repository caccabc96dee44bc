package com.brinovo.android.backspin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.brinovo.android.backspin.common.data.error.DataError;
import com.brinovo.android.backspin.common.model.venue.RootVenue;
import com.brinovo.android.backspin.position.model.Position;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.tools.ToolProvider;

/**
 * The SDK's positioning path: initialised against the backend stand-in, it loads the root venue,
 * scans through the LE scanner and positions on the beacons it hears; without beacons it reports
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackspinPositioningTest {

    private static final UUID BEACON_UUID = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");

    private HttpServer server;

    @After
    public void tearDown() {
        BackspinSdk.finish();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void beaconsHeardGiveAPositionOnTheirLevel() throws Exception {
        server = startBackend();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);

        AtomicReference<Object> loaded = new AtomicReference<>();
        BackspinSdk.init(app, new ConnectionConfig("c3RhbmQtaW4ta2V5", "http://127.0.0.1:" + server.getAddress().getPort()),
                new RootVenuesLoadedListener() {
                    @Override
                    public void onRootVenuesLoaded(List<RootVenue> rootVenues) {
                        loaded.set(rootVenues.get(0));
                    }

                    @Override
                    public void onError(DataError error) {
                        loaded.set(error);
                    }
                });
        waitFor(() -> loaded.get() != null);
        RootVenue clinic = (RootVenue) loaded.get();
        assertEquals("Clinic", clinic.getName());
        loaded.set(null);
        BackspinSdk.Data.load(clinic, false, new DataLoadedListener() {
            @Override
            public void onSuccess() {
                loaded.set(Boolean.TRUE);
            }

            @Override
            public void onError(DataError error) {
                loaded.set(error);
            }
        });
        waitFor(() -> loaded.get() != null);
        assertEquals(Boolean.TRUE, loaded.get());

        List<Position> positions = new ArrayList<>();
        BackspinSdk.Position.addUpdateListener(positions::add);
        BackspinSdk.Scan.start();
        BackspinSdk.Position.start();
        assertTrue(BackspinSdk.Scan.isStarted());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue("no beacons, no position", positions.isEmpty());
        assertNull(BackspinSdk.Position.getLatest());

        for (int i = 0; i < 30 && positions.isEmpty(); i++) {
            advertise(adapter, "AA:BB:CC:00:00:02", 2, -60);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        Position position = positions.get(0);
        assertEquals(1, position.getLevelNumber());
        assertEquals(47.37030, position.getLatitude(), 1e-5);
        assertEquals(8.54030, position.getLongitude(), 1e-5);
    }

    /** One iBeacon advertisement, as the LE scanner reports it. */
    private static void advertise(BluetoothAdapter adapter, String address, int minor, int rssi) {
        ByteBuffer bytes = ByteBuffer.allocate(30);
        bytes.put(new byte[]{2, 1, 6, 26, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15});
        bytes.putLong(BEACON_UUID.getMostSignificantBits()).putLong(BEACON_UUID.getLeastSignificantBits());
        bytes.putShort((short) 100).putShort((short) minor).put((byte) -59);
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(bytes.array()),
                rssi, System.nanoTime());
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Compiles the single-file backend stand-in and starts it on a free port. */
    private static HttpServer startBackend() throws Exception {
        File out = Files.createTempDirectory("backend").toFile();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.getPath(),
                "stubs/server/PositioningBackend.java"));
        Class<?> backend = new URLClassLoader(new java.net.URL[]{out.toURI().toURL()}, ClassLoader.getPlatformClassLoader())
                .loadClass("PositioningBackend");
        String json = Files.readString(Path.of("stubs/server/positioning-data.json"));
        return (HttpServer) backend.getMethod("start", String.class, int.class).invoke(null, json, 0);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
