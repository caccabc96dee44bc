package raldatro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.UUID;

import raldatro.monitor.ConnectionMonitor;
import raldatro.operation.CharacteristicSubscription;
import raldatro.operation.Operation;
import raldatro.util.DeviceManager;

/**
 * Entry point of the BLE library: devices by address, GATT operations, connection monitors and
 * notification subscriptions. All of them share one Device (GATT link) per address.
 */
public final class Raldatro {

    private Raldatro() {
    }

    public static BluetoothDevice getDevice(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    public static Operation.Builder createOperationBuilder(Context context) {
        return new Operation.Builder(context);
    }

    public static ConnectionMonitor createConnectionMonitor(Context context, BluetoothDevice device) {
        return new ConnectionMonitor(DeviceManager.getInstance(context).getDevice(device));
    }

    public static CharacteristicSubscription createSubscription(Context context, BluetoothDevice device, UUID service, UUID characteristic) {
        return new CharacteristicSubscription(DeviceManager.getInstance(context).getDevice(device), service, characteristic);
    }
}
