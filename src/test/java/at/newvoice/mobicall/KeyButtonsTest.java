/*
 * Each test drives one kind of button through the emulated platform and then checks the result
 * where it lands: a key fob over Bluetooth GATT, Samsung Knox press and release broadcasts, and
 * Flic event broadcasts. The alarm tests start MobiService first, so its receiver is registered
 * before anything is sent, and they read the alarm number from the last TaeAlarmBroadcast and the
 * count from AlarmLauncher's history. Two tests exercise the Bluetooth libraries directly:
 * DeviceManager finding and pairing a fob that advertises, and Raldatro splitting a long write
 * into chunks and reporting whether every chunk went out.
 */
package at.newvoice.mobicall;

import static at.newvoice.mobicall.DeviceTestHelpers.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;

import com.talberel.blutrak.blutraksdk.DeviceManager;
import com.talberel.blutrak.blutraksdk.constants.Commands;
import com.talberel.blutrak.blutraksdk.constants.GattIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import at.newvoice.mobicall.alarmLaunching.TaeAlarmBroadcast;

import io.flic.lib.FlicBroadcastReceiver;
import raldatro.Raldatro;
import raldatro.operation.Operation;
import raldatro.operation.OperationResults;
import raldatro.operation.SimpleOperationObserver;
import raldatro.source.ByteArrayInputSource;

/** Key-fob, Knox and Flic buttons raise their alarm numbers through NReceiver into AlarmLauncher. */
@RunWith(RobolectricTestRunner.class)
public class KeyButtonsTest {
    /**
     * Each test uses its own fob address.
     */
    private static final String FOB = "AA:BB:CC:DD:EE:01";
    private static final String NEW_FOB = "AA:BB:CC:DD:EE:04";
    private static final String LONG_WRITE_FOB = "AA:BB:CC:DD:EE:05";

    @Test
    public void keyFobLongPressRaisesAlarm161() {
        BluetoothDevice fob = bluetoothOn().getRemoteDevice(FOB);
        // The preferences are committed before the service starts, because the test then expects
        // that start to have opened a GATT connection to this address; if the service has not
        // connected, get(0) throws.
        NApplication.getApplicationSharedPreferences().edit().putBoolean("useBlutrakButton", true)
                .putString("nvBlutrakName", "fob").putString("nvBlutrakMACaddr", FOB).commit();
        startMobiService();

        BluetoothGatt gatt = shadowOf(fob).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        // Both services are offered for discovery: the control service with its writable pairing
        // characteristic, and the key-press service whose characteristic notifies through a client
        // configuration descriptor.
        BluetoothGattService control = new BluetoothGattService(GattIds.CONTROL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        control.addCharacteristic(new BluetoothGattCharacteristic(GattIds.PAIRING_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService keys = new BluetoothGattService(GattIds.KEY_PRESS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic key = new BluetoothGattCharacteristic(GattIds.KEY_PRESS_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        key.addDescriptor(new BluetoothGattDescriptor(GattIds.clientConfigDescriptor,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        keys.addCharacteristic(key);
        shadowGatt.addDiscoverableService(control);
        shadowGatt.addDiscoverableService(keys);
        // Without this the shadow refuses to enable notifications on the key characteristic.
        shadowGatt.allowCharacteristicNotification(key);
        // Reporting the link as connected lets the client discover the services and subscribe;
        // idle() runs the callbacks that were posted to the main looper.
        shadowOf(fob).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();

        key.setValue(new byte[]{2, 0});
        // The notification is delivered straight through the callback the app registered, as the
        // stack would do when the fob reports a press.
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, key);
        idle();

        assertEquals(TaeAlarmBroadcast.LAUNCH_BLUTRAK_LONG_PRESS, lastTae());
        // Exactly one alarm must reach AlarmLauncher, so a single press may not be launched twice.
        assertEquals(1, launchedAlarms());
    }

    @Test
    public void keyFobInPairingModeIsFound() throws Exception {
        BluetoothAdapter adapter = bluetoothOn();
        BluetoothDevice fob = adapter.getRemoteDevice(NEW_FOB);
        shadowOf(fob).setName("iTrack");
        List<String> found = new ArrayList<>();
        // Every listener callback records itself, so the final assertion also proves that neither
        // onTimeout nor onError ran.
        new DeviceManager().findDevice(new DeviceManager.DeviceListener() {
            public void onDeviceFound(String deviceMac) { found.add(deviceMac); }
            public void onTimeout() { found.add("timeout"); }
            public void onError(int errorCode) { found.add("error " + errorCode); }
        }, app(), 10);
        // Polls every 20 ms, for at most 6000 rounds (120 s), until the scan has registered a
        // callback; the test sleeps the thread because the scan is not started within this call.
        for (int i = 0; i < 6000 && shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(); i++) Thread.sleep(20);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // A raw advertising record that carries the name iTrack, the same name set on the
            // device, parsed by the platform's hidden ScanRecord.parseFromBytes through
            // reflection.
            byte[] frame = {2, 1, 6, 7, 9, 'i', 'T', 'r', 'a', 'c', 'k'};
            ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes", ClassParameter.from(byte[].class, frame));
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(fob, record, -40, 0));
        }
        // Waits the same way for the finder to open a GATT connection, idling the main looper each
        // round so that work posted there runs.
        for (int i = 0; i < 6000 && shadowOf(fob).getBluetoothGatts().isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }

        BluetoothGatt gatt = shadowOf(fob).getBluetoothGatts().get(0);
        BluetoothGattService control = new BluetoothGattService(GattIds.CONTROL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic status = new BluetoothGattCharacteristic(GattIds.PAIRING_STATUS_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // The status characteristic is readable and already holds a value before the connection,
        // so the pairing step reads it and does not wait.
        status.setValue(new byte[]{1});
        control.addCharacteristic(status);
        control.addCharacteristic(new BluetoothGattCharacteristic(GattIds.PAIRING_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(control);
        shadowOf(fob).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();

        assertEquals(Arrays.asList(NEW_FOB), found);
        // The last bytes written to the fob must be the pairing code.
        assertArrayEquals(Commands.PAIRING_CODE, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void writeLongerThanAChunkSucceedsOnlyWhenEveryChunkIsTaken() {
        BluetoothDevice fob = bluetoothOn().getRemoteDevice(LONG_WRITE_FOB);
        BluetoothGattService control = new BluetoothGattService(GattIds.CONTROL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        control.addCharacteristic(new BluetoothGattCharacteristic(GattIds.PAIRING_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Every finished operation appends its success flag, which records both the number of
        // operations and the order they finished in.
        List<Boolean> done = new ArrayList<>();
        SimpleOperationObserver observer = new SimpleOperationObserver() {
            @Override
            public void onOperationFinished(Operation operation, OperationResults results) {
                done.add(results.wasSuccessful());
            }
        };
        Raldatro.createOperationBuilder(app()).write(GattIds.CONTROL_SERVICE, GattIds.PAIRING_CHARACTERISTIC,
                new ByteArrayInputSource(new byte[45])).onFinished(observer).build(fob).execute();
        idle();
        BluetoothGatt gatt = shadowOf(fob).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(control);
        shadowOf(fob).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        // The last write carries 5 bytes, the remainder of the 45, so the first operation sent its
        // data in more than one chunk.
        assertEquals(5, shadowOf(gatt).getLatestWrittenBytes().length);

        // A busy stack takes the first chunk and refuses the next.
        Raldatro.createOperationBuilder(app()).write(GattIds.CONTROL_SERVICE, GattIds.PAIRING_CHARACTERISTIC, new ByteArrayInputSource(new byte[45]) {
            @Override
            public byte[] nextChunk() {
                // offset is still 0 when the first chunk is taken, so that chunk goes through;
                // before each later chunk the shadow is told to answer busy, so the second
                // operation fails part way.
                if (offset > 0) shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
                return super.nextChunk();
            }
        }).onFinished(observer).build(fob).execute();
        idle();

        // The first write succeeds and the second fails, so a write counts as successful only when
        // the stack has accepted every chunk.
        assertEquals(Arrays.asList(true, false), done);
    }

    @Test
    public void knoxButtonHeldTwoSecondsRaisesAlarm164() {
        startMobiService();
        Intent press = new Intent("com.samsung.android.knox.intent.action.PTT_PRESS").setPackage(app().getPackageName());
        Intent release = new Intent("com.samsung.android.knox.intent.action.PTT_RELEASE").setPackage(app().getPackageName());
        app().sendBroadcast(press);
        // A 1 s hold followed by 3 s of idle time must raise nothing, not even a delayed alarm.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        app().sendBroadcast(release);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(-1, lastTae());

        app().sendBroadcast(press);
        // A 2 s hold raises the red button's long-press alarm once it is released;
        // launchedAlarms() being 1 shows that the short hold was never launched.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        app().sendBroadcast(release);
        idle();

        assertEquals(TaeAlarmBroadcast.LAUNCH_RED_BUTTON_LONG_PRESS, lastTae());
        assertEquals(1, launchedAlarms());
    }

    @Test
    public void flicHoldRaisesAlarm159() {
        startMobiService();
        // The Flic event goes out as an app-local broadcast with the button name and the event
        // hold.
        app().sendBroadcast(new Intent(FlicBroadcastReceiver.ACTION_EVENT).setPackage(app().getPackageName())
                .putExtra(FlicBroadcastReceiver.EXTRA_BUTTON_NAME, "flic").putExtra(FlicBroadcastReceiver.EXTRA_EVENT, "hold"));
        idle();

        assertEquals(TaeAlarmBroadcast.LAUNCH_FLIC_LONG_PRESS, lastTae());
        assertEquals(1, launchedAlarms());
    }
}
