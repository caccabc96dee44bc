package com.talberel.blutrak.blutraksdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.talberel.blutrak.blutraksdk.Bluetooth.BleScanner;
import com.talberel.blutrak.blutraksdk.Bluetooth.BlutrakDevice;
import com.talberel.blutrak.blutraksdk.Bluetooth.BlutrakDeviceConnection;
import com.talberel.blutrak.blutraksdk.Bluetooth.BlutrakDeviceImpl;
import com.talberel.blutrak.blutraksdk.Bluetooth.BlutrakOperationCompleteListener;

import java.util.HashMap;
import java.util.Map;

public class DeviceManager {

    /**
     * Codes 11 to 13 are passed to DeviceListener.onError and are distinct from the BlutrakDevice
     * codes 0 to 2.
     */
    public static final int ERROR_DEVICE_NOT_FOUND = 11;
    public static final int ERROR_PAIRING_MODE_NOT_ENABLED = 12;
    public static final int ERROR_DEVICE_READ_FAILED = 13;

    private static Map<String, BlutrakDevice> deviceMap = new HashMap<String, BlutrakDevice>();

    /**
     * Creates a device instance.
     * @param macAddress The mac address of the blutrak device.
     * @param alias An alias for the blutrak device to make it more easily recognizable.
     * @param context Application or activity context.
     * @return An instance of BlutrakDevice with a connection to the specified mac address.
     */
    public static BlutrakDevice createDevice(String macAddress, String alias, Context context) {
        BluetoothAdapter.getDefaultAdapter();
        // The address is upper-cased only for this check; the device keeps macAddress as given. A
        // null macAddress throws NullPointerException here.
        if (!BluetoothAdapter.checkBluetoothAddress(macAddress.toUpperCase())) {
            throw new UnsupportedOperationException("Device mac not recognized.");
        }

        return new BlutrakDeviceImpl(context, macAddress, alias);
    }

    /**
     * If a device is currently in pairing mode, the address and pairing information is read over bluetooth and passed to the listener if successful.
     * @param deviceListener Listener for the device pairing event (e.g. BlutrakDevice found or error).
     * @param context Application or activity context.
     * @param timeoutMillis Scanning for pairing device is cancelled after that time.
     */
    public void findDevice(final DeviceListener deviceListener, final Context context, final int timeoutMillis) {
        (new BleScanner(new BleScanner.ScanListener() {
            @Override
            public void onDeviceFound(final String deviceMac) {
                // A new device instance with an empty alias is created for every address the
                // scanner reports.
                BlutrakDeviceConnection devCon = new BlutrakDeviceConnection(context, deviceMac, DeviceManager.createDevice(deviceMac, "", context));
                devCon.readPairing(new BlutrakOperationCompleteListener() {
                    @Override
                    public void onSuccess() {
                        if (deviceListener == null) return;
                        deviceListener.onDeviceFound(deviceMac);
                    }

                    @Override
                    public void onFail(int errorCode) {
                        if (deviceListener == null) return;
                        // ERROR_RECEIVE_FAIL is reported as ERROR_DEVICE_READ_FAILED and
                        // ERROR_PAIRING_MODE_NOT_ENABLED is passed through. Any other code is not
                        // reported to the listener.
                        if (errorCode == BlutrakDevice.ERROR_RECEIVE_FAIL) {
                            deviceListener.onError(ERROR_DEVICE_READ_FAILED);
                        }else if(errorCode==ERROR_PAIRING_MODE_NOT_ENABLED){
                            deviceListener.onError(errorCode);
                        }
                    }
                });
            }

            @Override
            public void onScanStopped() {
                // Every end of the scan is reported as onTimeout; a null listener is ignored in
                // each callback.
                if (deviceListener != null) {
                    deviceListener.onTimeout();
                }
            }
        }, context)).startScan(timeoutMillis);
    }

    public interface DeviceListener {
        public void onDeviceFound(String deviceMac);
        public void onTimeout();
        public void onError(int errorCode);
    }

}
