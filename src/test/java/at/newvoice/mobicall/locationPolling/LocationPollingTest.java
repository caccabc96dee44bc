package at.newvoice.mobicall.locationPolling;

import static at.newvoice.mobicall.DeviceTestHelpers.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ch.newvoice.mobicall.beacon.androidApi.AndroidApiBeaconService;
import ch.newvoice.mobicall.fcm.FcmMessagingService;

/** A pushed polling command (location_active) makes the polling service scan for the phone's position. */
@RunWith(RobolectricTestRunner.class)
public class LocationPollingTest {

    @Test
    public void pushedPollingCommandStartsBeaconScan() {
        BluetoothAdapter adapter = bluetoothOn();
        startMobiService();
        Robolectric.buildService(AndroidApiBeaconService.class).create();
        Robolectric.buildService(LocationPollingService.class).create().startCommand(0, 1);
        assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());

        FcmMessagingService.processFcmMessage(app(), "{\"location_active\":true,\"interval\":2,\"pause\":2}");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
    }
}
