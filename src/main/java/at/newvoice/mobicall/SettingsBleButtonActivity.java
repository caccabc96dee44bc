/*
 * Builds the BLE button preference screen. It has a checkbox that starts or stops BleButtonService
 * and an entry that opens a scan dialog. When a button's name and MAC are stored, it also shows an
 * entry for that button, which can delete it after a confirmation dialog. As on the beacon screen,
 * creation first requires fine location permission and then Bluetooth, chaining through the result
 * callbacks and closing the screen on refusal. The activity listens to the shared preferences from
 * onCreate to onDestroy and rebuilds the screen whenever the stored button name or MAC changes.
 */
package at.newvoice.mobicall;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Toast;

import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.dialogs.BleButtonScanDialog;

import ch.newvoice.mobicall.bleButton.BleButtonService;
import ch.newvoice.mobicall.log.Log;

import com.brinovo.android.backspin.common.utils.android.BluetoothUtil;

/**
 * Limited to API 18 and up, the level at which Android added Bluetooth Low Energy.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SettingsBleButtonActivity extends OrientedPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private static final int LOCATION_PERMISSION_REQUEST_CODE = 6234;
	private static final int REQUEST_ENABLE = 5123;

	/**
	 * The application-wide preferences, kept so that the listener registered in onCreate can be
	 * unregistered in onDestroy.
	 */
	private SharedPreferences mSharedPreferences;
	/**
	 * Replaced by a new dialog each time the scan entry is clicked.
	 */
	private BleButtonScanDialog mBleButtonHandler;
	/**
	 * The category that the stored device entry is added to; it is looked up again on each
	 * rebuild.
	 */
	private PreferenceCategory mBlePreferenceCategory;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		setTitle(getString(R.string.app_title));
		super.onCreate(savedInstanceState);

		mSharedPreferences = NApplication.getApplicationSharedPreferences();
		// Registered before the screen is built, so a later change to the name or MAC key triggers
		// a rebuild through onSharedPreferenceChanged.
		mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

		checkRequirements();

		initBleButtonSettings();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Inflates the XML screen and adds the listeners plus the optional device entry. Callers clear
	 * the screen with setPreferenceScreen(null) first, so a rebuild does not duplicate entries.
	 */
	private void initBleButtonSettings()
	{
		addPreferencesFromResource(R.xml.ble_button_settings);

		mBlePreferenceCategory = (PreferenceCategory) findPreference("pref_category_ble_settings");

		Preference cbEnableBleButtonService = findPreference("cbEnableBleButtonService");
		cbEnableBleButtonService.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue)
			{
				boolean isEnabled = (Boolean) newValue;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				{
					Intent startServiceIntent = new Intent(getApplicationContext(), BleButtonService.class);

					if (isEnabled)
					{
						Log.v("MCALL", "Start Ble Button Service now!");
						startService(startServiceIntent);
					}
					else
					{
						Log.v("MCALL", "Stop Ble Button Service now!");
						stopService(startServiceIntent);
					}
				}
				else
				{
					Log.v("MCALL", "Ble Button Service requires minimum API 18, current API is: " + Build.VERSION.SDK_INT);
				}

				// Returning true saves the checked state even when the service was not started.
				return true;
			}
		});
		// Has no effect on API 18 and up. Below that, it replaces the listener above with one that
		// refuses changes and shows the no_ble_capable message on click, so it has to come after
		// setOnPreferenceChangeListener.
		checkPreference(cbEnableBleButtonService, Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2, R.string.no_ble_capable, null);

		Preference scanForBleButtons = findPreference("scanForBleButtons");
		scanForBleButtons.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				mBleButtonHandler = new BleButtonScanDialog(SettingsBleButtonActivity.this);
				mBleButtonHandler.showBleButtonScannerDialog();

				return false;
			}
		});


		final String deviceName = mSharedPreferences.getString("bleBtnNameKey", null);
		final String deviceMAC = mSharedPreferences.getString("bleBtnMACKey", null);

		// The device entry is added only when both the name and the MAC are stored; if either is
		// missing, the category shows no device.
		if (deviceName != null && deviceMAC != null)
		{
			Preference currentBleButtonDevice = new Preference(this);
			currentBleButtonDevice.setTitle(deviceName);
			currentBleButtonDevice.setSummary(deviceMAC);
			currentBleButtonDevice.setKey("pCurrentBleButtonDevice");
			currentBleButtonDevice.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					final ADialog aDialogDelete = new ADialog(SettingsBleButtonActivity.this);
					aDialogDelete.setTitle(getString(R.string.delete_custom_key_title));
					// The format string receives the name first and the MAC second.
					aDialogDelete.setMessage(String.format(getString(R.string.delete_ble_button_question), deviceName, deviceMAC));

					aDialogDelete.setType(ADialog.Type.question);
					aDialogDelete.setIcon(R.drawable.trash);
					aDialogDelete.setButton(getString(R.string.records_head_btn_delete), new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							// Removing all four button keys drops the stored device; the name and
							// MAC removals also reach onSharedPreferenceChanged.
							SharedPreferences.Editor editor = mSharedPreferences.edit();
							editor.remove("bleBtnNameKey");
							editor.remove("bleBtnMACKey");
							editor.remove("bleBtnStatusKey");
							editor.remove("bleBtnBatteryLevelKey");
							editor.apply();

							setPreferenceScreen(null);
							initBleButtonSettings();

							aDialogDelete.dismiss();
						}
					});
					aDialogDelete.setButton2(getString(R.string.detail_clear_dialog_no), new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							aDialogDelete.dismiss();
						}
					});
					aDialogDelete.show();

					return true;
				}
			});

			mBlePreferenceCategory.addPreference(currentBleButtonDevice);
			// The dependency on the service checkbox greys out the device entry while that
			// checkbox is unchecked.
			currentBleButtonDevice.setDependency(cbEnableBleButtonService.getKey());
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults)
	{
		switch (requestCode)
		{
			case LOCATION_PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					checkRequirements();
				}
				else
				{
					Toast.makeText(this, this.getResources().getString(R.string.brinovo_settings_loc_permission), Toast.LENGTH_LONG).show();
					onBackPressed();
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_ENABLE:
				if (resultCode == Activity.RESULT_OK)
				{
					checkRequirements();
				}
				else
				{
					Toast.makeText(this, this.getResources().getString(R.string.brinovo_settings_bluetooth_active), Toast.LENGTH_LONG).show();
					onBackPressed();
				}

				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Follows the same two-step chain as the beacon screen: it requests fine location and returns,
	 * then, when called again after a grant, asks the system to turn Bluetooth on if it is off.
	 */
	private void checkRequirements()
	{
		boolean locationPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		if (!locationPermission)
		{
			checkAndRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_access_location, LOCATION_PERMISSION_REQUEST_CODE);
			return;
		}

		boolean bluetoothEnabled = BluetoothUtil.isBluetoothEnabled();
		if (!bluetoothEnabled)
		{
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE);
		}
	}

	/**
	 * Leaves the preference alone when supported is true. Otherwise a click shows the resId toast,
	 * and every change is refused by returning false after running the optional runnable.
	 */
	private void checkPreference(Preference preference, boolean supported, @StringRes final int resId, final Runnable runnable)
	{
		if (!supported)
		{
			preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_LONG).show();
					return true;
				}
			});

			preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					if (runnable != null)
					{
						runnable.run();
					}
					return false;
				}
			});
		}
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Matches the registration in onCreate, so preference changes no longer reach this
		// activity after it is destroyed.
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
	{
		// Only the name and MAC keys trigger a rebuild; changes to the status and battery-level
		// keys are ignored here.
		switch (key)
		{
			case "bleBtnNameKey":
			case "bleBtnMACKey":
				setPreferenceScreen(null);
				initBleButtonSettings();
				break;
		}
	}
}
