/*
 * Provides the settings screen for a BLE button: a checkbox that starts or stops BleButtonService,
 * an entry that opens BleButtonScanDialog, and, when a button name and MAC are both stored, an
 * entry that offers to delete that pairing. On creation it registers for shared-preference changes
 * and runs checkRequirements, which first asks for fine-location permission and then asks for
 * Bluetooth to be switched on. Each result callback runs the check again, so the user is led
 * through both steps, and refusing either one closes the screen. The preference list is rebuilt
 * from scratch whenever the stored name or MAC changes, including after a deletion made here.
 */
package at.newvoice.mobicall.settings;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.dialogs.BleButtonScanDialog;
import at.newvoice.mobicall.ui.base.OrientedPreferenceActivity;

import ch.newvoice.mobicall.bleButton.BleButtonService;
import ch.newvoice.mobicall.log.L;

import com.brinovo.android.backspin.common.utils.android.BluetoothUtil;

public class SettingsBleButtonActivity extends OrientedPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * These request codes only need to differ from each other and from any other codes this
     * activity sends, since onRequestPermissionsResult and onActivityResult route their results by
     * them.
     */
    private static final int REQUEST_BLUETOOTH_PERMISSION = 6234;
    private static final int REQUEST_ENABLE_BT = 5123;
    /**
     * Holds the dialog from the most recent tap on the scan entry; each tap creates a new one.
     */
    private BleButtonScanDialog mBleButtonHandler;
    private SharedPreferences mSharedPreferences;
    private PreferenceCategory mBlePreferenceCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle(getString(R.string.app_title));
        super.onCreate(savedInstanceState);
        // The listener is registered on the app-wide preferences instance, the same one onDestroy
        // unregisters from.
        mSharedPreferences = NApplication.getApplicationSharedPreferences();
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
        // The prompts this may open answer asynchronously, so the preference list below is built
        // whatever their outcome.
        checkRequirements();
        initBleButtonSettings();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Inflates the XML items into the current screen and attaches listeners. Callers that rebuild
     * must first clear the screen with setPreferenceScreen(null), or addPreferencesFromResource
     * adds a second copy of every item.
     */
    private void initBleButtonSettings() {
        addPreferencesFromResource(R.xml.ble_button_settings);

        mBlePreferenceCategory = (PreferenceCategory) findPreference("pref_category_ble_settings");

        // This key must match the checkbox in ble_button_settings. It is also the dependency key
        // of the stored-device entry, so that entry is greyed out while the checkbox is unchecked.
        Preference bleServiceCheckBoxPreference = findPreference("cbEnableBleButtonService");
        bleServiceCheckBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The checkbox delivers its new value as a Boolean. Returning true lets the
                // preference persist it, so the stored flag follows the service start or stop.
                boolean stopOrStartService = (boolean) newValue;
                Intent serviceIntent = new Intent(getApplicationContext(), BleButtonService.class);
                if(stopOrStartService) {
                    L.v("MCALL", "Start Ble Button Service now!");
                    startService(serviceIntent);
                } else {
                    L.v("MCALL", "Stop Ble Button Service now!");
                    stopService(serviceIntent);
                }
                return true;
            }
        });

        // With check set to true, checkPreference changes nothing, so the change listener attached
        // above stays in effect.
        checkPreference(bleServiceCheckBoxPreference, true, R.string.no_ble_capable, null);

        Preference bleScanningPreference = findPreference("scanForBleButtons");
        bleScanningPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                mBleButtonHandler = new BleButtonScanDialog(SettingsBleButtonActivity.this);
                mBleButtonHandler.showBleButtonScannerDialog();
                // Returning false leaves the click unhandled, so the preference's default click
                // handling still runs after the dialog is shown.
                return false;
            }
        });

        // The device entry appears only when both name and MAC are stored; if either is null,
        // nothing is added.
        final String deviceName = mSharedPreferences.getString("bleBtnNameKey", null);
        final String deviceMAC = mSharedPreferences.getString("bleBtnMACKey", null);
        if(deviceName!=null && deviceMAC!=null) {
            Preference deviceFoundPreference = new Preference(this);
            deviceFoundPreference.setTitle(deviceName);
            deviceFoundPreference.setSummary(deviceMAC);
            deviceFoundPreference.setKey("pCurrentBleButtonDevice");
            deviceFoundPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final ADialog adialogDelete = new ADialog(SettingsBleButtonActivity.this);
                    adialogDelete.setTitle(getString(R.string.delete_custom_key_title));
                    // The stored name and MAC are passed to the format string in that order.
                    adialogDelete.setMessage(String.format(getString(R.string.delete_ble_button_question), deviceName, deviceMAC));
                    adialogDelete.setType(ADialog.Type.question);
                    adialogDelete.setIcon(R.drawable.trash);
                    adialogDelete.setButton(getString(R.string.records_head_btn_delete), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // All four stored button values are removed, including status and
                            // battery level, so no stale reading remains after deletion.
                            final SharedPreferences.Editor editor = mSharedPreferences.edit();
                            editor.remove("bleBtnNameKey");
                            editor.remove("bleBtnMACKey");
                            editor.remove("bleBtnStatusKey");
                            editor.remove("bleBtnBatteryLevelKey");
                            editor.apply();
                            // The screen is cleared before rebuilding to avoid duplicate items.
                            // The removals above also reach onSharedPreferenceChanged, which
                            // rebuilds the screen again.
                            setPreferenceScreen(null);
                            initBleButtonSettings();
                            adialogDelete.dismiss();
                        }
                    });
                    adialogDelete.setButton2(getString(R.string.detail_clear_dialog_no), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adialogDelete.dismiss();
                        }
                    });
                    adialogDelete.show();
                    return true;
                }
            });
            // The entry is added to the category before setDependency, because the dependency
            // lookup searches the hierarchy the entry belongs to.
            mBlePreferenceCategory.addPreference(deviceFoundPreference);
            deviceFoundPreference.setDependency(bleServiceCheckBoxPreference.getKey());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only grantResults[0] is examined. An empty array, which the platform returns when the
        // request is interrupted, counts as a refusal.
        if (requestCode == REQUEST_BLUETOOTH_PERMISSION) {
            // ensure all necessary permissions are now granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // required permissions granted
                checkRequirements();
            } else {
                // On refusal, the location-permission message is shown and the screen is left
                // through onBackPressed.
                Toast.makeText(this, getResources().getString(R.string.brinovo_settings_loc_permission), Toast.LENGTH_LONG).show();
                onBackPressed();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_ENABLE_BT is the code of the system Bluetooth prompt started in
        // checkRequirements.
        if (requestCode == REQUEST_ENABLE_BT) {
            // user has activated bluetooth?
            if (resultCode == RESULT_OK) {
                // check if other things are missing as well...
                checkRequirements();
            } else {
                // user canceled bluetooth activation
                Toast.makeText(this, getResources().getString(R.string.brinovo_settings_bluetooth_active), Toast.LENGTH_LONG).show();
                onBackPressed();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Each call advances at most one step: if location permission is missing, it requests it and
     * stops; only once permission is granted does it check Bluetooth. For example, a user who
     * grants permission and then enables Bluetooth passes through here three times, and the third
     * pass does nothing.
     */
    private void checkRequirements() {
        // check for location permission and request it, if needed
        boolean hasLocationPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!hasLocationPermission) {
            // check and request permission
            checkAndRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_access_location, REQUEST_BLUETOOTH_PERMISSION);
        } else {
            // check if bluetooth is active and try to activate
            if (!BluetoothUtil.isBluetoothEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The user's answer to this prompt arrives in onActivityResult under
                // REQUEST_ENABLE_BT.
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
    }

    /**
     * When check is false, this replaces the preference's click and change listeners. A click
     * shows the resId message; a change runs code if one is given and is then rejected. When check
     * is true, nothing is altered.
     */
    private void checkPreference(Preference preference, boolean check, final int resId, final Runnable code) {
        if (!check) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_LONG).show();
                    return true;
                }
            });
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (code != null) {
                        code.run();
                    }
                    // Returning false rejects the new value, so the preference keeps its stored
                    // state.
                    return false;
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so no further change callbacks reach this
        // activity once it is destroyed.
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key, which the platform can pass when preferences are cleared, is mapped to an
        // empty string because a switch on a null String throws NullPointerException.
        switch (key==null?"":key) {
            // Only the name and MAC keys trigger a rebuild, since those two decide whether the
            // device entry is shown; changes to status or battery are ignored.
            case "bleBtnNameKey":
            case "bleBtnMACKey":
                setPreferenceScreen(null);
                initBleButtonSettings();
                break;
        }
    }
}
