package raldatro.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.HashMap;

import raldatro.Device;

/**
 * Manages shared Device instances
 *
 */
public class DeviceManager {

    private static DeviceManager sharedInstance;
    private final HashMap<String, Device> devices = new HashMap<String, Device>();
    private final Context context;

    private DeviceManager(Context context) {
        this.context = context;
    }

    /**
     * Get the singleton instance for the given Context
     */
    public static synchronized DeviceManager getInstance(Context context) {

        if (sharedInstance == null) {
            // Only the application context is kept, so an Activity passed in is not retained.
            // Contexts given on later calls are ignored.
            sharedInstance = new DeviceManager(context.getApplicationContext());
        }

        return sharedInstance;
    }

    public synchronized void clearDevices() {
        this.devices.clear();
    }

    /**
     * Fetches the Device object for the given Bluetooth device from the internal map,
     * creating and storing a new one if none exists yet.
     * @param device the Bluetooth device
     */
    public synchronized Device getDevice(BluetoothDevice device) {

        RaldatroLogger.d("Getting connection object for " + device.getAddress());
        // Entries are keyed by MAC address, so separate BluetoothDevice objects with the same
        // address share one Device.
        Device connection = this.devices.get(device.getAddress());

        if (connection == null) {
            BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            connection = new Device(context, device, btManager.getAdapter());
            this.devices.put(device.getAddress(), connection);
        } else {
            RaldatroLogger.d("Connection status= " + connection.isConnected() + " | " + device.getAddress());
        }

        return connection;
    }

    /**
     * Replaces any Device already stored under this address.
     */
    public synchronized void putDevice(Device device, String mac) {
        this.devices.put(mac, device);
    }


}
