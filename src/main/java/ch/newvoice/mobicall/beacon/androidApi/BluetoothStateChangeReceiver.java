/*
 * Forwards Bluetooth on and off changes to the scanner that created it; the scanner decides what
 * to do with them.
 */
package ch.newvoice.mobicall.beacon.androidApi;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells the scanner when Bluetooth is switched on or off (BluetoothAdapter.ACTION_STATE_CHANGED).
 */
class BluetoothStateChangeReceiver extends BroadcastReceiver {

    private final AndroidApiBeaconScanner scanner;

    BluetoothStateChangeReceiver(AndroidApiBeaconScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) return;
        // A missing extra reads as ERROR, which matches neither branch, so nothing is reported.
        // STATE_TURNING_ON is ignored, while TURNING_OFF is already reported as off.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
            scanner.onBluetoothStateChanged(true);
        } else if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
            scanner.onBluetoothStateChanged(false);
        }
    }
}
