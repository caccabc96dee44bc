// Stand-in for the AltBeacon library: the called members only. Advertises a beacon through Android's
// LE advertiser as manufacturer data laid out by the given parser.
package org.altbeacon.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;

public class BeaconTransmitter {
    public static final int SUPPORTED = 0;
    public static final int NOT_SUPPORTED_BLE = 2;
    public static final int NOT_SUPPORTED_CANNOT_GET_ADVERTISER = 4;

    private final BeaconParser mParser;
    private final BluetoothLeAdvertiser mAdvertiser;
    private AdvertiseCallback mCallback;

    public BeaconTransmitter(Context context, BeaconParser parser) {
        mParser = parser;
        mAdvertiser = getAdvertiser(context);
    }

    public static int checkTransmissionSupported(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return NOT_SUPPORTED_BLE;
        }
        return getAdvertiser(context) == null ? NOT_SUPPORTED_CANNOT_GET_ADVERTISER : SUPPORTED;
    }

    private static BluetoothLeAdvertiser getAdvertiser(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        return adapter != null ? adapter.getBluetoothLeAdvertiser() : null;
    }

    public void startAdvertising(Beacon beacon, AdvertiseCallback callback) {
        if (mAdvertiser == null) {
            callback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED);
            return;
        }
        mCallback = callback;
        AdvertiseData data = new AdvertiseData.Builder()
                .addManufacturerData(beacon.getManufacturer(), mParser.toPayload(beacon))
                .build();
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .build();
        mAdvertiser.startAdvertising(settings, data, callback);
    }

    public void stopAdvertising() {
        if (mAdvertiser != null && mCallback != null) {
            mAdvertiser.stopAdvertising(mCallback);
        }
        mCallback = null;
    }
}
