/*
 * Two Robolectric checks around position polling. In the first, a pushed FCM message with
 * location_active must take the phone from no BLE scan to exactly one active scan. Helpers from
 * DeviceTestHelpers switch Bluetooth on and start the main service before the beacon and polling
 * services are created. In the second, GPSHandler must unregister every location listener even
 * when a provider was switched off between start and stop.
 */
package at.newvoice.mobicall.locationPolling;

import static at.newvoice.mobicall.DeviceTestHelpers.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ch.newvoice.mobicall.beacon.androidApi.AndroidApiBeaconService;
import ch.newvoice.mobicall.fcm.FcmMessagingService;
import ch.newvoice.mobicall.util.GPSHandler;

/** A pushed polling command (location_active) makes the polling service scan for the phone's position. */
@RunWith(RobolectricTestRunner.class)
public class LocationPollingTest {

    @Test
    public void pushedPollingCommandStartsBeaconScan() {
        BluetoothAdapter adapter = bluetoothOn();
        startMobiService();
        Robolectric.buildService(AndroidApiBeaconService.class).create();
        Robolectric.buildService(LocationPollingService.class).create().startCommand(0, 1);
        // No scan may exist before the push, so the count of 1 checked later can only come from
        // the message.
        assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());

        FcmMessagingService.processFcmMessage(app(), "{\"location_active\":true,\"interval\":2,\"pause\":2}");
        // Advances the main looper by one second, so work posted by the message handling runs
        // before the check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
    }

    @Test
    public void gpsHandlerStopRemovesTheListenerOfAProviderDisabledMeanwhile() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GPSHandler handler = new GPSHandler(app());
        handler.startLocationUpdates();

        // Disabling the network provider after start is the case under test. Stop must still
        // remove the listener registered for it, leaving zero listeners.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        handler.stopLocationUpdates();

        assertEquals(0, shadowOf(manager).getLocationUpdateListeners().size());
    }
}
