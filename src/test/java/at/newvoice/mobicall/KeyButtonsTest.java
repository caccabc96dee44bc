package at.newvoice.mobicall;

import static at.newvoice.mobicall.DeviceJobs.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.talberel.blutrak.blutraksdk.constants.GattIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import io.flic.lib.FlicBroadcastReceiver;

/** J28: key-fob, Knox and Flic buttons raise their alarm numbers through NReceiver into AlarmLauncher. */
@RunWith(RobolectricTestRunner.class)
public class KeyButtonsTest {
    private static final String FOB = "AA:BB:CC:DD:EE:01";

    @Test
    public void keyFobLongPressRaisesAlarm161() {
        BluetoothDevice fob = bluetoothOn().getRemoteDevice(FOB);
        NApplication.getApplicationSharedPreferences().edit().putBoolean("useBlutrakButton", true)
                .putString("nvBlutrakName", "fob").putString("nvBlutrakMACaddr", FOB).commit();
        startMobiService();

        BluetoothGatt gatt = shadowOf(fob).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService control = new BluetoothGattService(GattIds.CONTROL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        control.addCharacteristic(new BluetoothGattCharacteristic(GattIds.PAIRING_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService keys = new BluetoothGattService(GattIds.KEY_PRESS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic key = new BluetoothGattCharacteristic(GattIds.KEY_PRESS_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        key.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        keys.addCharacteristic(key);
        shadowGatt.addDiscoverableService(control);
        shadowGatt.addDiscoverableService(keys);
        shadowGatt.allowCharacteristicNotification(key);
        shadowOf(fob).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();

        key.setValue(new byte[]{2, 0});
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, key);
        idle();

        assertEquals(161, lastTae());
        assertEquals(1, launchedAlarms());
    }

    @Test
    public void knoxButtonHeldTwoSecondsRaisesAlarm164() {
        startMobiService();
        Intent press = new Intent("com.samsung.android.knox.intent.action.PTT_PRESS").setPackage(app().getPackageName());
        Intent release = new Intent("com.samsung.android.knox.intent.action.PTT_RELEASE").setPackage(app().getPackageName());
        app().sendBroadcast(press);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        app().sendBroadcast(release);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(-1, lastTae());

        app().sendBroadcast(press);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        app().sendBroadcast(release);
        idle();

        assertEquals(164, lastTae());
        assertEquals(1, launchedAlarms());
    }

    @Test
    public void flicHoldRaisesAlarm159() {
        startMobiService();
        app().sendBroadcast(new Intent(FlicBroadcastReceiver.ACTION_EVENT).setPackage(app().getPackageName())
                .putExtra(FlicBroadcastReceiver.EXTRA_BUTTON_NAME, "flic").putExtra(FlicBroadcastReceiver.EXTRA_EVENT, "hold"));
        idle();

        assertEquals(159, lastTae());
        assertEquals(1, launchedAlarms());
    }
}
