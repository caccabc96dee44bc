/*
 * Exercises the BLE button service against shadow Bluetooth objects. The first test builds a GATT
 * layout by hand, with a service holding verification, notification and long-press acknowledgement
 * characteristics plus a battery service. The service connects, discovers the layout and reads the
 * battery; a notification then fires, and the test checks the alarm and the acknowledgement write.
 * The other tests check that changing the stored MAC makes the service open a GATT to the new
 * device, and that backing out of the settings scan dialog unregisters the LE scan callback. The
 * DeviceTestHelpers imports supply bluetoothOn, idle, startMobiService and the alarm counters.
 */
package ch.newvoice.mobicall.bleButton;

import static at.newvoice.mobicall.DeviceTestHelpers.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.alarmLaunching.TaeAlarmBroadcast;
import at.newvoice.mobicall.settings.SettingsBleButtonActivity;

/** The BLE panic button's long press (a GATT notification) raises alarm 152 and is acknowledged. */
@RunWith(RobolectricTestRunner.class)
public class BleButtonServiceTest {
    /**
     * Two distinct addresses, so the reconnect test can tell which device received a GATT.
     */
    private static final String BUTTON = "AA:BB:CC:DD:EE:02";
    private static final String OTHER_BUTTON = "AA:BB:CC:DD:EE:03";

    /**
     * Adds a characteristic with read and write permissions to the given service; the properties
     * argument decides whether it is written, notified or read.
     */
    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(c);
        return c;
    }

    @Test
    public void longPressRaisesAlarm152() {
        // The device object is fetched before the service starts, so its shadow can later hand
        // back the GATT the service opens on it.
        BluetoothDevice button = bluetoothOn().getRemoteDevice(BUTTON);
        startMobiService();
        NApplication.getApplicationSharedPreferences().edit().putString(BleButtonService.BLE_BTN_NAME_KEY, "button")
                .putString(BleButtonService.BLE_BTN_MAC_KEY, BUTTON).commit();
        // With the MAC already saved, starting the service opens a GATT on that device; the first
        // entry on the device shadow is therefore the service's.
        Robolectric.buildService(BleButtonService.class).create().startCommand(0, 1);

        BluetoothGatt gatt = shadowOf(button).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        BluetoothGattService vsn = new BluetoothGattService(UUID.fromString(GattAttributes.VSN_GATT_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(vsn, GattAttributes.BUTTON_VERIFICATION_CHARACTERISTIC, write);
        BluetoothGattCharacteristic notification = characteristic(vsn, GattAttributes.BUTTON_NOTIFICATION_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        notification.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic(vsn, GattAttributes.BUTTON_LONG_PRESS_ACK_CHARACTERISTIC, write);
        BluetoothGattService battery = new BluetoothGattService(UUID.fromString(GattAttributes.BATTERY_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Battery byte 0x5A is 90 in decimal, which the service stores as the string 90%.
        characteristic(battery, GattAttributes.BATTERY_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_READ).setValue(new byte[]{0x5A});
        shadowGatt.addDiscoverableService(vsn);
        shadowGatt.addDiscoverableService(battery);
        // Notifications are allowed on this characteristic, which carries the client configuration
        // descriptor added above.
        shadowGatt.allowCharacteristicNotification(notification);
        // Connection success is reported; idle then runs the callbacks the service posted in
        // response, including discovery and the battery read.
        shadowOf(button).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        assertEquals("90%", NApplication.getApplicationSharedPreferences().getString(BleButtonService.BLE_BTN_BATTERY_LEVEL_KEY, null));

        // Value 0x03 is delivered straight to the service's GATT callback as a change on the
        // notification characteristic.
        notification.setValue(new byte[]{0x03});
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, notification);
        idle();

        assertEquals(TaeAlarmBroadcast.LAUNCH_BLE_BUTTON_LONG_CLICK, lastTae());
        assertEquals(1, launchedAlarms());
        // The latest bytes written over GATT must be the long-press acknowledgement, so that write
        // comes after the alarm launch.
        assertArrayEquals(GattAttributes.LONG_PRESS_ACK_BUZZ_AND_FLASH_RED_GREEN_VALUE, shadowGatt.getLatestWrittenBytes());
    }

    @Test
    public void storingAnotherButtonConnectsThatButton() {
        BluetoothAdapter adapter = bluetoothOn();
        // The first MAC is saved before the service starts; the second one is stored while the
        // service is running.
        NApplication.getApplicationSharedPreferences().edit().putString(BleButtonService.BLE_BTN_MAC_KEY, BUTTON).commit();
        Robolectric.buildService(BleButtonService.class).create().startCommand(0, 1);

        // Only the preference changes here; after idle the new address has exactly one GATT, so
        // the running service reacted to the stored MAC changing.
        NApplication.getApplicationSharedPreferences().edit().putString(BleButtonService.BLE_BTN_MAC_KEY, OTHER_BUTTON).commit();
        idle();

        assertEquals(1, shadowOf(adapter.getRemoteDevice(OTHER_BUTTON)).getBluetoothGatts().size());
    }

    @Test
    public void closingTheScanDialogWithBackStopsTheScan() {
        BluetoothAdapter adapter = bluetoothOn();
        // LE support is declared before the settings screen is built.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        SettingsBleButtonActivity settings = Robolectric.buildActivity(SettingsBleButtonActivity.class).setup().get();
        Preference scan = settings.findPreference("scanForBleButtons");
        // Invokes the preference's click listener directly; this registers one LE scan callback
        // and opens the scan dialog.
        scan.getOnPreferenceClickListener().onPreferenceClick(scan);
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

        // Back is pressed on the latest dialog; after idle no LE scan callback remains registered.
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();

        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }
}
