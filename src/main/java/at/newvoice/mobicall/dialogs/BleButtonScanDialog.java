/*
 * Scans for Bluetooth LE buttons and lets the user pick one, storing its address and name in the
 * application's shared preferences. showBleButtonScannerDialog first resolves the adapter through
 * doBleChecks, then builds a list dialog whose adapter is fed by the scan callback, and starts the
 * scan just before showing the dialog. The scan stops when a device is picked or the dialog is
 * cancelled. mScanning guards stopLeScan so that it is called only while a scan is running.
 */
package at.newvoice.mobicall.dialogs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.adapter.BleButtonDeviceAdapter;

import ch.newvoice.mobicall.util.Utils;

import java.util.ArrayList;

public class BleButtonScanDialog extends ADialog {

	/**
	 * Passed to the adapter's constructor and cleared at the start of each scan.
	 */
	private final ArrayList<BluetoothDevice> mBleDevices = new ArrayList<>();
	private BleButtonDeviceAdapter mBleButtonDeviceAdapter;
	private ADialog mBleButtonScannerDialog;
	private BluetoothAdapter mBluetoothAdapter;
	private boolean mScanning;
	private final Context mContext;

	public BleButtonScanDialog(Context context) {

		super(context);
		mContext = context;
	}

	/**
	 * Runs on a Bluetooth thread for each advertisement. Only devices that Utils.isVSNDevice
	 * accepts by name and address are posted to the main looper, since a list adapter and its view
	 * may only be changed on the UI thread.
	 */
	private final BluetoothAdapter.LeScanCallback mLeScanCallback =
			(device, rssi, scanRecord) -> {
				if ( Utils.isVSNDevice(device.getName(), device.getAddress()) ) {
					new Handler(Looper.getMainLooper()).post(() -> {
						mBleButtonDeviceAdapter.addDevice(device);
						mBleButtonDeviceAdapter.notifyDataSetChanged();
					});
				}
			};

	public void showBleButtonScannerDialog() {
		doBleChecks();
		// doBleChecks has already shown a toast when BLE or an adapter is missing, so the dialog
		// is simply not opened.
		if (mBluetoothAdapter == null) {
			return;
		}

		mBleButtonScannerDialog = new ADialog(mContext);
		mBleButtonScannerDialog.setType(ADialog.Type.bleButtonScanning);
		mBleButtonScannerDialog.setTitle(R.string.ble_button_scanning);
		mBleButtonScannerDialog.setMessage("");
		mBleButtonScannerDialog.setIcon(R.drawable.bluetooth_on);

		mBleButtonDeviceAdapter = new BleButtonDeviceAdapter(m_context, mBleDevices);
		mBleButtonScannerDialog.setAdapter(mBleButtonDeviceAdapter);
		mBleButtonDeviceAdapter.notifyDataSetChanged();

		mBleButtonScannerDialog.setOnItemClickListener((adapter, component, position, id) -> {
			final BluetoothDevice device = mBleButtonDeviceAdapter.getDevice(position);

			// A null device is only logged, and the dialog stays open with the scan still running.
			if (device != null) {
				final SharedPreferences.Editor edit = NApplication.getApplicationSharedPreferences().edit();
				edit.putString("bleBtnMACKey", device.getAddress());
				edit.putString("bleBtnNameKey", device.getName());
				edit.apply();

				stopScanningAndDismissDialog();

			} else {
				Log.e("BleButtonScanDialog", "Device not found on the list!");
			}
		});
		// Closing the dialog with back or a tap outside stops the scan as picking a device does.
		mBleButtonScannerDialog.setOnCancelListener(dialog -> {
			if (mScanning) {
				scanLeDevice(false);
			}
		});

		scanLeDevice(true);
		mBleButtonScannerDialog.show();
	}

	/**
	 * Returns before any adapter lookup when the BLE feature is missing, leaving mBluetoothAdapter
	 * unset for the caller's null check.
	 */
	private void doBleChecks() {
		if (!m_context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(m_context, R.string.no_ble_capable, Toast.LENGTH_SHORT).show();
			return;
		}

		final BluetoothManager bluetoothManager =
				(BluetoothManager) m_context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}

		if (mBluetoothAdapter == null) {
			Toast.makeText(m_context, R.string.no_bluetooth_avail, Toast.LENGTH_SHORT).show();
		}
	}

	private void stopScanningAndDismissDialog() {

		if (mScanning) {
			scanLeDevice(false);
		}

		mBleButtonScannerDialog.dismiss();
	}

	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// Clears earlier results so that each new scan starts from an empty list.
			mBleDevices.clear();
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}
}
