/*
 * Builds the beacon localisation preference screen from an XML resource and wires its entries to
 * two services and several test screens. On creation it first makes sure fine location permission
 * is granted and then that Bluetooth is on. It picks that chain up again in the permission and
 * activity result callbacks, and it closes the screen if the user refuses either step. Two
 * checkboxes start or stop the Brinovo service and the BeaconService. After each change,
 * resetLocalizationViews greys out the other checkbox, using the new value plus the other box's
 * stored flag. The filter reset entry clears the stored filters and rebuilds the whole screen
 * through the same setup method.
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
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import at.newvoice.mobicall.ui.BrinovoNearestBeaconActivity;

import ch.newvoice.mobicall.beacon.BeaconService;
import ch.newvoice.mobicall.beacon.BeaconViewActivity;
import ch.newvoice.mobicall.beacon.BrinovoActivity;
import ch.newvoice.mobicall.beacon.FloorBeaconActivity;
import ch.newvoice.mobicall.beacon.NearestBeaconActivity;
import ch.newvoice.mobicall.beacon.brinovo.BrinovoService;
import ch.newvoice.mobicall.log.Log;

import com.brinovo.android.backspin.common.utils.android.BluetoothUtil;

/**
 * Preference screen for beacon localisation. It switches the Brinovo service and the BeaconService
 * on and off, keeps their two checkboxes from being on together, and opens the beacon test
 * screens.
 */
public class SettingsBeaconActivity extends OrientedPreferenceActivity
{
	/**
	 * These request codes tag the permission request and the Bluetooth enable request, so that
	 * onRequestPermissionsResult and onActivityResult can pick out their own results and pass any
	 * other code to the superclass.
	 */
	private static final int LOCATION_PERMISSION_REQUEST_CODE = 6234;
	private static final int REQUEST_ENABLE = 5123;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The title is set before super.onCreate. The requirement check only starts requests that
		// answer later, so the preferences below are built whether or not those requests have been
		// answered.
		setTitle(getString(R.string.app_title));
		super.onCreate(savedInstanceState);
		checkRequirements();

		initBeaconLocationSettings();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults)
	{
		switch (requestCode)
		{
			case LOCATION_PERMISSION_REQUEST_CODE:
				// An empty grant array counts as a denial. On a grant, checkRequirements runs
				// again to move on to the Bluetooth step; on a denial, a toast explains the need
				// and the screen is closed.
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
				// Any result other than RESULT_OK, including the user cancelling the system
				// dialog, closes the screen after a toast.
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
	 * Runs the two requirements in order: fine location permission, then Bluetooth. It returns
	 * after requesting the permission, so the Bluetooth prompt appears only once a grant comes
	 * back through onRequestPermissionsResult and this method is called again.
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
	 * Enables or greys out the two service checkboxes so that only one localisation service can be
	 * switched on. Brinovo on and BeaconService off leaves only the Brinovo box enabled. Brinovo
	 * off and BeaconService on leaves only the BeaconService box enabled. Both off enables both
	 * boxes. When both flags are true, no branch runs and each box keeps its current enabled
	 * state.
	 */
	private void resetLocalizationViews(boolean isBrinovoEnabled, boolean isAltBeaconEnabled)
	{
		final Preference cbEnableBrinovo = findPreference("cbEnableBrinovo");
		final Preference cbEnableBeaconLocation = findPreference("cbEnableBeaconLocation");
		if (isAltBeaconEnabled || isBrinovoEnabled)
		{
			if (isBrinovoEnabled && !isAltBeaconEnabled)
			{
				cbEnableBrinovo.setEnabled(true);
				cbEnableBeaconLocation.setEnabled(false);
			}
			else if (!isBrinovoEnabled)
			{
				cbEnableBrinovo.setEnabled(false);
				cbEnableBeaconLocation.setEnabled(true);
			}
		}
		else
		{
			cbEnableBrinovo.setEnabled(true);
			cbEnableBeaconLocation.setEnabled(true);
		}
	}

	private void initBeaconLocationSettings()
	{
		// Inflates the screen from XML and attaches the listeners; it is called again after
		// setPreferenceScreen(null) to rebuild the screen from the stored values.
		addPreferencesFromResource(R.xml.location_beacon_settings);

		final Preference cbEnableBrinovo = findPreference("cbEnableBrinovo");
		final Preference cbEnableBeaconLocation = findPreference("cbEnableBeaconLocation");

		// The initial enabled states come from the stored checkbox values, which default to false
		// when they were never set.
		final boolean isBrinovoEnabled = NApplication.getApplicationSharedPreferences().getBoolean("cbEnableBrinovo", false);
		final boolean isAltBeaconEnabled = NApplication.getApplicationSharedPreferences().getBoolean("cbEnableBeaconLocation", false);

		resetLocalizationViews(isBrinovoEnabled, isAltBeaconEnabled);

		cbEnableBrinovo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue)
			{
				// The new value is not yet stored when this listener runs. It is therefore passed
				// to resetLocalizationViews directly, while the other checkbox's value is read
				// from storage.
				boolean isEnabled = (Boolean) newValue;

				// Below API 18 the service is neither started nor stopped, but returning true
				// still saves the checked state.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				{
					Intent startServiceIntent = new Intent(getApplicationContext(), BrinovoService.class);

					if (isEnabled)
					{
						Log.v("MCALL", "Start Brinovo Service now!");
						startService(startServiceIntent);
					}
					else
					{
						Log.v("MCALL", "Stop Brinovo Service now!");
						stopService(startServiceIntent);
					}
				}
				else
				{
					Log.v("MCALL", "Brinovo Service requires minimum API 18, current API is: " + Build.VERSION.SDK_INT);
				}

				resetLocalizationViews(isEnabled, NApplication.getApplicationSharedPreferences().getBoolean("cbEnableBeaconLocation", false));

				return true;
			}
		});
		// On devices below API 18, this replaces the change listener set just above with one that
		// refuses every change, and makes a click show a toast. On API 18 and up it changes
		// nothing. It therefore has to come after the setOnPreferenceChangeListener call.
		checkPreference(cbEnableBrinovo, Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2, R.string.beacon_not_supported, null);

		Preference brinovoSdkTest = findPreference("brinovoSdkTest");
		brinovoSdkTest.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Intent startVisitsIntent = new Intent(getApplicationContext(), BrinovoActivity.class);
				startActivity(startVisitsIntent);

				// Returning false leaves the click unconsumed, so the preference's default click
				// handling still runs after the test screen is started.
				return false;
			}
		});

		Preference brinovoSdkTestNearest = findPreference("brinovoSdkTestNearest");
		brinovoSdkTestNearest.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Intent startVisitsIntent = new Intent(getApplicationContext(), BrinovoNearestBeaconActivity.class);
				startActivity(startVisitsIntent);

				return false;
			}
		});

		Preference brinovoSdkDevicesTest = findPreference("brinovoSdkDevicesTest");
		brinovoSdkDevicesTest.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Intent startVisitsIntent = new Intent(getApplicationContext(), BrinovoDevicesTestActivity.class);
				startActivity(startVisitsIntent);

				return false;
			}
		});

		cbEnableBeaconLocation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// Unlike the Brinovo listener, this starts or stops BeaconService with no API
				// check of its own; the guard comes from the checkPreference call below.
				boolean isEnabled = (Boolean) newValue;

				Intent startServiceIntent = new Intent(getApplicationContext(), BeaconService.class);
				if (isEnabled)
				{
					Log.v("MCALL", "Start BeaconService now!");
					startService(startServiceIntent);
				}
				else
				{
					Log.v("MCALL", "Stop BeaconService now!");
					stopService(startServiceIntent);
				}

				resetLocalizationViews(NApplication.getApplicationSharedPreferences().getBoolean("cbEnableBrinovo", false), isEnabled);

				return true;
			}
		});
		// Same guard as for the Brinovo checkbox; it must also follow its change listener.
		checkPreference(cbEnableBeaconLocation, Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2, R.string.beacon_not_supported, null);

		Preference filterReset = findPreference("filterReset");
		filterReset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				SharedPreferences preferences = NApplication.getApplicationSharedPreferences();
				SharedPreferences.Editor editor = preferences.edit();
				// The three beacon filters are reset to empty strings rather than removed.
				editor.putString("beaconIDFilter", "");
				editor.putString("beaconMajorFilter", "");
				editor.putString("beaconMinorFilter", "");
				editor.apply();

				// Clearing the screen before calling the setup method again keeps
				// addPreferencesFromResource from appending a second copy of every entry, and the
				// rebuilt entries show the emptied filters.
				setPreferenceScreen(null);
				initBeaconLocationSettings();

				return false;
			}
		});

		Preference locationTestIntent = findPreference("locationTestButton");
		locationTestIntent.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Intent startBeaconViewIntent = new Intent(getApplicationContext(), BeaconViewActivity.class);
				startActivity(startBeaconViewIntent);

				return false;
			}
		});

		Preference nearestBeaconIntent = findPreference("nearestBeaconButton");
		nearestBeaconIntent.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Intent startBeaconViewIntent = new Intent(getApplicationContext(), NearestBeaconActivity.class);
				startActivity(startBeaconViewIntent);

				return false;
			}
		});

		Preference floorBeaconIntent = findPreference("floorBeaconButton");
		floorBeaconIntent.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Intent startBeaconViewIntent = new Intent(getApplicationContext(), FloorBeaconActivity.class);
				startActivity(startBeaconViewIntent);

				return false;
			}
		});
	}

	/**
	 * Does nothing when supported is true. Otherwise it overrides both listeners: a click shows
	 * the resId message, and a change runs the optional runnable (null at each call here) and
	 * returns false, so the new value is never stored.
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
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
