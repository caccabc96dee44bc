/*
 * Reports and changes Bluetooth and location state for an activity's settings screen. The first
 * two methods read the default Bluetooth adapter, and the third reuses them together with Utils to
 * colour status labels and wire up the enable buttons. There is no shared state; each call reads
 * the current system state again.
 */
package ch.newvoice.mobicall.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import at.newvoice.mobilib.R;

import com.brinovo.android.backspin.common.utils.android.BluetoothUtil;

public class BluetoothUtils {

    private BluetoothUtils(){}

    /**
     * A device without Bluetooth counts as disabled rather than as an error.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            // device does not support Bluetooth
            return false;
        }

        return adapter.isEnabled();
    }

    /**
     * Does not turn Bluetooth on itself; it only starts the system enable request, and the user
     * decides there.
     */
    public static void enableBluetooth(Context context) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            // device does not support Bluetooth
            Toast.makeText(context, R.string.no_bluetooth_avail, Toast.LENGTH_SHORT).show();
        } else {
            // The check whether Bluetooth is already on goes through the library's BluetoothUtil,
            // not through isBluetoothEnabled in this class.
            if (BluetoothUtil.isBluetoothEnabled()) {
                // bluetooth is already enabled, nothing to do
            } else {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                context.startActivity(enableBtIntent);
            }
        }
    }

    /**
     * Status is read once, when this is called, so the labels stay as they are after the user
     * changes a setting until the method runs again.
     */
    public static void addLocationAndBluetoothViewFinderAndListeners(final Activity activity) {
        final Button btnEnableLocation = (Button) activity.findViewById(at.newvoice.mobicall.R.id.btnEnableLocation);
        final Button btnEnableBluetooth = (Button) activity.findViewById(at.newvoice.mobicall.R.id.btnEnableBluetooth);
        final TextView tvLocationStatus = (TextView) activity.findViewById(at.newvoice.mobicall.R.id.tvLocationStatus);
        final TextView tvBluetoothStatus = (TextView) activity.findViewById(at.newvoice.mobicall.R.id.tvBluetootStatus);

        // Each part needs both its label and its button; if either view is missing from the
        // layout, that whole part is skipped.
        if (tvBluetoothStatus != null && btnEnableBluetooth != null) {
            if (isBluetoothEnabled()) {
                tvBluetoothStatus.setText(activity.getString(R.string.enabled));
                tvBluetoothStatus.setTextColor(Color.GREEN);
                // The button is disabled once the feature is on, so a click can only happen while
                // it is off.
                btnEnableBluetooth.setEnabled(false);
            } else {
                tvBluetoothStatus.setText(activity.getString(R.string.disabled));
                tvBluetoothStatus.setTextColor(Color.RED);
                btnEnableBluetooth.setEnabled(true);
            }

            btnEnableBluetooth.setOnClickListener(v -> enableBluetooth(activity));
        }

        if (tvLocationStatus != null && btnEnableLocation != null) {
            if(Utils.isLocationServiceEnabled(activity)) {
                tvLocationStatus.setText(activity.getString(R.string.enabled));
                tvLocationStatus.setTextColor(Color.GREEN);
                btnEnableLocation.setEnabled(false);
            } else {
                tvLocationStatus.setText(activity.getString(R.string.disabled));
                tvLocationStatus.setTextColor(Color.RED);
                btnEnableLocation.setEnabled(true);
            }

            // The listener is attached even when location is on, but it only fires while the
            // button is enabled.
            btnEnableLocation.setOnClickListener(v -> Utils.checkSystemLocationSettings(activity));
        }
    }

}
