/*
 * Builds the beacon location settings screen and makes sure location permission and Bluetooth are
 * available. The checks run as a chain: checkRequirements asks for permission with code 6234, and
 * the permission result calls it again. It then asks to enable Bluetooth with code 5123, and that
 * result calls it once more. Refusing either step shows a toast and leaves the screen. Two
 * switches start and stop the Brinovo service and the Android API beacon service, and
 * resetLocalizationViews disables one while the other is on. Further entries open test and
 * monitoring screens.
 */
package at.newvoice.mobicall.settings;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.ui.BrinovoDevicesTestActivity;
import at.newvoice.mobicall.ui.BrinovoNearestBeaconActivity;
import at.newvoice.mobicall.ui.base.OrientedPreferenceActivity;

import ch.newvoice.mobicall.beacon.BrinovoBeaconMonitoringActivity;
import ch.newvoice.mobicall.beacon.BrinovoPositionTestActivity;
import ch.newvoice.mobicall.beacon.androidApi.AndroidApiBeaconService;
import ch.newvoice.mobicall.beacon.brinovo.BrinovoService;
import ch.newvoice.mobicall.beacon.monitorUi.NativeBeaconMonitoringActivity;
import ch.newvoice.mobicall.log.L;

import com.brinovo.android.backspin.common.utils.android.BluetoothUtil;

public class SettingsBeaconActivity extends OrientedPreferenceActivity
{
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        setTitle(getString(R.string.app_title));
        super.onCreate(savedInstanceState);

        // The results of these checks arrive later through the callbacks below, so the screen is
        // built in the meantime.
        checkRequirements();

        initBeaconLocationSettings();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults)
    {
        if (requestCode == 6234)
        {
            // an empty result means the request was cancelled
            if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED)
            {
                Toast.makeText(this,
                        getResources().getString(R.string.brinovo_settings_loc_permission), Toast
                                .LENGTH_LONG).show();
                // onBackPressed closes this screen, so the settings are not left open without
                // location permission.
                onBackPressed();
            }
            else
            {
                // Calling checkRequirements again moves on to the Bluetooth check now that
                // permission is granted.
                checkRequirements();
            }
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent
            data)
    {
        if (requestCode == 5123)
        {
            // After Bluetooth is turned on, one more check runs; it finds both requirements met
            // and does nothing.
            if (resultCode == RESULT_OK)
            {
                checkRequirements();
            }
            else
            {
                Toast.makeText(this, getResources().getString(R.string
                        .brinovo_settings_bluetooth_active), Toast.LENGTH_LONG).show();
                onBackPressed();
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void checkRequirements()
    {
        // check location permission

        final boolean locPermissionGranted = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;

        // Bluetooth is checked only once permission exists. While permission is missing, the
        // Bluetooth step waits for the permission result to call this method again.
        if (!locPermissionGranted)
        {
            checkAndRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                    R.string.permission_access_location, 6234);
        }
        else
        {
            final boolean bluetoothEnabled = BluetoothUtil.isBluetoothEnabled();

            // check bluetooth on
            if (!bluetoothEnabled)
            {
                startActivityForResult(
                        new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                        5123);
            }
        }
    }

    /**
     * Both off leaves both switches enabled, and Brinovo on disables the native switch. Only
     * native on disables the Brinovo switch. Both on takes the Brinovo branch, so only the native
     * switch is disabled.
     */
    private void resetLocalizationViews(final boolean brinovoActive,
                                        final boolean nativeLocalizationActive)
    {
        final Preference switchBrinovoActive = findPreference("cbEnableBrinovo");
        final Preference switchNativeLocActive = findPreference("cbEnableNativeBeaconLocation");

        final boolean bLocalizationActive = brinovoActive || nativeLocalizationActive;
        if (!bLocalizationActive)
        {
            switchBrinovoActive.setEnabled(true);
            switchNativeLocActive.setEnabled(true);
        }
        else if (brinovoActive)
        {
            switchBrinovoActive.setEnabled(true);
            switchNativeLocActive.setEnabled(false);
        }
        else if (nativeLocalizationActive)
        {
            switchBrinovoActive.setEnabled(false);
            switchNativeLocActive.setEnabled(true);
        }
    }

    private void initBeaconLocationSettings()
    {
        // Preferences must be added before any findPreference call; otherwise it returns null and
        // setEnabled in resetLocalizationViews throws.
        addPreferencesFromResource(R.xml.location_beacon_settings);

        final Preference switchBrinovoActive = findPreference("cbEnableBrinovo");
        final Preference switchNativeLocActive =
                findPreference("cbEnableNativeBeaconLocation");

        final SharedPreferences sharedPreferences = NApplication.getApplicationSharedPreferences();
        final boolean isBrinovoActivated = sharedPreferences.getBoolean("cbEnableBrinovo", false);
        final boolean isNativeApiActivated = sharedPreferences.getBoolean
                ("cbEnableNativeBeaconLocation", false);

        // Enabled states come from the stored values, so a switch left on in an earlier session
        // disables the other one again.
        resetLocalizationViews(isBrinovoActivated, isNativeApiActivated);

        // Returning true lets the switch store the new value. The native side is passed as off
        // because its switch is disabled whenever it is on, so this switch can only change while
        // native is off.
        switchBrinovoActive.setOnPreferenceChangeListener((preference, newValue) ->
        {
            final boolean active = (Boolean) newValue;
            final Intent i = new Intent(getApplicationContext(), BrinovoService.class);

            if (active)
            {
                L.v("Start Brinovo Service now!");
                // A service started here keeps running after the screen closes until the switch is
                // turned off.
                startService(i);
            }
            else
            {
                L.v("Stop Brinovo Service now!");

                stopService(i);
            }

            resetLocalizationViews(active, false);

            return true;
        });

        // With supported passed as true, checkPreference adds nothing, so the change listener set
        // above stays in place.
        checkPreference(switchBrinovoActive, true, R.string.beacon_not_supported, null);

        // Returning false leaves the click unconsumed, so the preference's default click handling
        // still runs after the screen starts.
        findPreference("brinovoSdkTest").setOnPreferenceClickListener(
                preference -> {
                    final Intent i =
                            new Intent(SettingsBeaconActivity.this.getApplicationContext(),
                                    BrinovoPositionTestActivity.class);

                    startActivity(i);

                    return false;
                });

        findPreference("brinovoSdkTestNearest").setOnPreferenceClickListener(
                preference -> {
                    final Intent i =
                            new Intent(SettingsBeaconActivity.this.getApplicationContext(),
                                    BrinovoNearestBeaconActivity.class);

                    startActivity(i);

                    return false;
                });

        findPreference("brinovoBeaconMonitoring").setOnPreferenceClickListener(
                preference -> {
                    final Intent i =
                            new Intent(SettingsBeaconActivity.this.getApplicationContext(),
                                    BrinovoBeaconMonitoringActivity.class);

                    startActivity(i);

                    return false;
                });

        findPreference("brinovoSdkDevicesTest").setOnPreferenceClickListener(
                preference -> {
                    final Intent i =
                            new Intent(SettingsBeaconActivity.this.getApplicationContext(),
                                    BrinovoDevicesTestActivity.class);

                    startActivity(i);

                    return false;
                });

        // Follows the Brinovo switch pattern, with the Brinovo side passed as off for the same
        // reason.
        switchNativeLocActive.setOnPreferenceChangeListener((preference, newValue) -> {
            final boolean active = (Boolean) newValue;
            final Intent i = new Intent(getApplicationContext(), AndroidApiBeaconService.class);

            if (active)
            {
                L.v("MCALL", "Start AndroidApiBeaconService now!");
                startService(i);
            }
            else
            {
                L.v("MCALL", "Stop AndroidApiBeaconService now!");

                stopService(i);
            }

            resetLocalizationViews(false, active);

            return true;
        });

        findPreference("nativeApiBeaconMonitoring").setOnPreferenceClickListener(
                preference -> {
                    final Intent i =
                            new Intent(getApplicationContext(),
                                    NativeBeaconMonitoringActivity.class);

                    startActivity(i);

                    return false;
                });

        checkPreference(switchNativeLocActive, true, R.string.beacon_not_supported, null);
    }

    /**
     * Only when supported is false does this replace both listeners. A click then shows the
     * stringAdr toast, and any change runs runOnSupported if given and is rejected by returning
     * false. Both shown callers pass true and null, so here it changes nothing.
     */
    private void checkPreference(final Preference switchAdr,
                                 final boolean supported, final int stringAdr,
                                 final Runnable runOnSupported)
    {
        if (!supported)
        {
            switchAdr.setOnPreferenceClickListener(preference -> {
                Toast.makeText(getApplicationContext(), stringAdr, Toast.LENGTH_LONG).show();
                return true;
            });

            switchAdr.setOnPreferenceChangeListener((preference, newValue) -> {
                if (runOnSupported != null)
                {
                    runOnSupported.run();
                }
                return false;
            });
        }
    }
}
