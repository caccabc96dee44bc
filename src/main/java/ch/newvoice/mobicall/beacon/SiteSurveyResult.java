/*
 * Checks once, at construction, whether Bluetooth LE or Wi-Fi is usable for a site survey, and
 * reports the outcome in an alert dialog. setResults stores the beacon and Wi-Fi counts.
 * showResults then shows one of three messages: service not connected, no usable radio, or the
 * counts that were sent.
 */
package ch.newvoice.mobicall.beacon;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobilib.R;

public class SiteSurveyResult {

	private boolean mBluetoothEnabled;
	private boolean mWifiEnabled;
	private boolean mBLEenabled;
	private int mNumBeacon;
	private int mNumWifi;

	private final boolean mMobiServiceConnected;

	public SiteSurveyResult(Context c, boolean mobiServiceConnected) {
		mMobiServiceConnected = mobiServiceConnected;
		// When the service is not connected, every flag stays false, so showResults reports the
		// connection error.
		if (mobiServiceConnected) {

			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			mBluetoothEnabled = adapter != null && adapter.isEnabled();
			if (mBluetoothEnabled) {
				// Checked only when the adapter exists and is enabled, which keeps the
				// getDefaultAdapter call inside deviceSupportBeacon non-null here.
				mBLEenabled = deviceSupportBeacon(c);
			}
			mWifiEnabled = deviceHasWifi(c);
		}
	}

	public boolean canMakeSiteSurvey() {
		return mBLEenabled || mWifiEnabled;
	}

	public boolean isBLECapable() {
		return mBLEenabled;
	}

	public void setResults(int numBeacon, int numWifi) {
		mNumBeacon = numBeacon;
		mNumWifi = numWifi;
	}

	public void showResults(Context c) {
		ADialog dialog = new ADialog(c);
		if (!mMobiServiceConnected) {
			dialog.setTitle(c.getString(R.string.site_survey_error));
			dialog.setMessage(c.getString(R.string.service_not_connected));
		} else if (!canMakeSiteSurvey()) {
			StringBuilder msg = new StringBuilder(c.getString(R.string.can_not_send_site_survey));
			msg.append("\n");
			if (!mBluetoothEnabled) {
				msg.append(c.getString(R.string.no_bluetooth_not_enabled));
				msg.append("\n");
			} else if (!mBLEenabled) {
				msg.append(c.getString(R.string.no_ble_capable));
				msg.append("\n");
			}

			msg.append((mWifiEnabled) ? "" : c.getString(R.string.no_wifi_not_enabled)).append("\n");
			dialog.setTitle(c.getString(R.string.site_survey_error));
			dialog.setMessage(msg.toString());
		} else {
			dialog.setTitle(c.getString(R.string.site_survey_sent));
			// Both counts are 0 if setResults was never called.
			dialog.setMessage(c.getString(R.string.site_survey_antennas, mNumBeacon, mNumWifi));
		}
		dialog.setType(ADialog.Type.alert);
		dialog.setButtonOK();
		dialog.keepScreenOn();
		dialog.show();
	}

	public boolean deviceSupportBeacon(Context c) {
		return deviceHasFeature(c, PackageManager.FEATURE_BLUETOOTH_LE)
				&& BluetoothAdapter.getDefaultAdapter().isEnabled();
	}

	public boolean deviceHasWifi(Context c) {
		// Returns true only when the device has the Wi-Fi feature and WifiManager reports Wi-Fi
		// enabled.
		if (deviceHasFeature(c, PackageManager.FEATURE_WIFI)) {
			WifiManager wifi = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifi != null) {
				return wifi.isWifiEnabled();
			}
		}

		return false;
	}

	private boolean deviceHasFeature(Context c, String feature) {
		PackageManager pm = c.getPackageManager();
		return pm.hasSystemFeature(feature);
	}
}
