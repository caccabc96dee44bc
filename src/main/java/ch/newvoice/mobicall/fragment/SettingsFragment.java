/*
 * Builds one section of the settings screen, picked by the "section" argument in onCreate, from a
 * preferences XML resource plus listeners and preferences added in code. Before the section is
 * chosen, onCreate fills paired label/value arrays from the application's launchables, and
 * createPrefCat hands the alarm pair to the list preferences it builds for hardware keys. The key
 * section rebuilds itself by clearing the preference screen and calling initKeySettings again
 * after a button is discovered or a custom key is deleted. The backup section reaches the server
 * side only through broadcasts and keeps one registered import receiver, which onDestroy
 * unregisters.
 */
package ch.newvoice.mobicall.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import at.newvoice.mobicall.MobicallAccessibilityService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.adapter.DialogListAdapter;
import at.newvoice.mobicall.dialogs.ADialog;
import at.newvoice.mobicall.dialogs.BlutrakDiscoverDialog;
import at.newvoice.mobicall.dialogs.ButtonDiscoverDialog;
import at.newvoice.mobicall.records.MSGLaunchables;
import at.newvoice.mobicall.settings.SIPSettingsActivity;
import at.newvoice.mobicall.settings.SettingsBeaconActivity;
import at.newvoice.mobicall.settings.SettingsBleButtonActivity;
import at.newvoice.mobicall.settings.SettingsLegacyActivity;
import at.newvoice.mobicall.xml.MobiCallBasicXMLSocket;

import ch.newvoice.mobicall.handler.AboutDialogHandler;
import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.settings.CustomButtonSettings;
import ch.newvoice.mobicall.sip.SIPService;
import ch.newvoice.mobicall.util.DateUtils;
import ch.newvoice.mobicall.util.DeviceUtils;
import ch.newvoice.mobicall.util.Utils;
import ch.newvoice.mobicall.util.nvListPreference;

import java.util.Arrays;
import java.util.Vector;

/**
 * Expects arguments carrying a "section" string; a null section returns before any preferences are
 * added, which leaves the screen empty.
 */
public class SettingsFragment extends PreferenceFragment {

    /**
     * Android key codes of dedicated hardware buttons on particular devices; checkForHotKeys seeds
     * the button settings with the last three when the matching device is detected.
     */
    public static final int ZEBRA_EMERGENCY_BUTTON_KEY_CODE = 104;
    public static final int XCOVER_BUTTON_KEY_CODE = 1015;
    public static final int SPECTRALINK_RED_BUTTON_KEY_CODE = 902;
    public static final int ECOM_RED_BUTTON_KEY_CODE = 285;

    /**
     * Obtained by casting the activity's application in onCreate; it supplies the launchables and
     * the front and rear camera resolution lists.
     */
    private NApplication m_application;

    /**
     * Backup selection dialog currently or last shown; kept so that a file list arriving while it
     * is still showing is ignored.
     */
    private ADialog m_BackupSelect = null;

    /**
     * Receiver for the backup file list. At most one is registered at a time: it is replaced on
     * each import click and unregistered in onDestroy.
     */
    private BroadcastReceiver m_ImportReceiver = null;

    /**
     * Static, so every instance of this fragment reads the same field; it is set once when the
     * class is loaded, while checkForHotKeys also fetches the settings into a local.
     */
    private static final CustomButtonSettings mButSettings = NApplication.getApplicationButtonSettings();

    /**
     * Category that every key preference built in code is added to. Only initKeySettings sets it,
     * so the key helpers must run after that assignment.
     */
    private PreferenceCategory m_Keyset;
    /**
     * Custom button names; position i here is the index that removeActionbyIndex receives when
     * that key is deleted.
     */
    private String[] m_KeyNames;

    /**
     * Parallel arrays: Strings holds the labels shown, Position the stored values. Entry 0 is the
     * no-action label with value "NA", and entry n+1 is launchable n with value "n".
     */
    private String[] m_alarm_Strings;
    private String[] m_alarm_Position;

    /**
     * Same layout as the alarm arrays, filled from the task list.
     */
    private String[] m_task_Strings;
    private String[] m_task_Position;

    /**
     * Same layout, filled from the camera list.
     */
    private String[] m_cam_Strings;
    private String[] m_cam_Position;

    /**
     * Same layout, filled from the TAE list.
     */
    private String[] m_tae_Strings;
    private String[] m_tae_Position;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast is needed because the init methods read launchables and camera resolutions from
        // the application class.
        m_application = (NApplication) getActivity().getApplication();

        // call this function to populate the string lists.
        loadAlarms();
        loadTasks();
        loadCameras();
        loadTAE();

        // An unknown section value matches no case and, like a null one, leaves the screen without
        // preferences.
        String section = (String) getArguments().get("section");
        if (section == null)
            return;

        switch (section) {
            case "sip":
                initSipSettings();
                break;
            case "loc":
                initLocationSettings();
                break;
            case "key":
                initKeySettings();
                break;
            case "server":
                initServerSettings();
                break;
            case "backup":
                initBackupSettings();
                break;
            case "permission":
                // The permission section needs no handlers, so its XML is inflated directly.
                addPreferencesFromResource(R.xml.permission_settings);
                break;
            case "system":
                initSystemSettings();
                break;
            case "ui":
                initUISettings();
                break;
            case "mandown":
                initManDownSettings();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            // PreferenceFragment shows its preferences in a ListView with the standard list id,
            // and that list does not forward long clicks to preferences, so they are routed here.
            View listView = view.findViewById(android.R.id.list);
            if (listView instanceof ListView) {
                ((ListView) listView).setOnItemLongClickListener((adapterView, v, position, id) -> {
                    // The adapter item at the position is the Preference itself. Only
                    // nvListPreference entries, the custom keys, get the long click and its
                    // deletion dialog; returning false leaves every other row to the list's normal
                    // handling.
                    Object o = ((ListView) adapterView).getAdapter().getItem(position);
                    if (o instanceof nvListPreference)
                        return ((nvListPreference) o).onLongClick(v);
                    return false;
                });
            }
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver installed by the import button so it does not outlive the
        // fragment; the field is cleared so the same receiver is not unregistered twice.
        if (m_ImportReceiver != null) {
            getActivity().unregisterReceiver(m_ImportReceiver);
            m_ImportReceiver = null;
        }
        super.onDestroy();
    }

    private void initSystemSettings() {
        addPreferencesFromResource(R.xml.system_settings);
        Preference button = findPreference("aboutButton");
        button.setSummary(getString(at.newvoice.mobilib.R.string.app_copyright) + " " + DateUtils.getYear() + " " +  getString(at.newvoice.mobilib.R.string.app_developer));
        // Returning true marks the click as handled.
        button.setOnPreferenceClickListener((preference) -> {
            new AboutDialogHandler(getActivity()).show();
            return true;
        });
    }

    private void initServerSettings() {
        addPreferencesFromResource(R.xml.server_settings);
        Preference legacySettings = findPreference("legacySettings");
        // Opens the legacy server settings in their own activity; returning false leaves the
        // default click handling in place.
        legacySettings.setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(getActivity(), SettingsLegacyActivity.class);
            startActivity(intent);
            return false;
        });
    }

    private void initManDownSettings() {
        addPreferencesFromResource(R.xml.mandown_settings);
    }

    private void initLocationSettings() {
        addPreferencesFromResource(R.xml.location_settings);

        CheckBoxPreference sendPositionChanged = (CheckBoxPreference) findPreference("cbSendPosition");
        // Preference.performClick toggles the checkbox before calling this listener, so isChecked
        // already shows the new state. Only a fresh tick is checked: if the system location check
        // returns false, the box is unticked again.
        sendPositionChanged.setOnPreferenceClickListener(preference -> {
            CheckBoxPreference check = (CheckBoxPreference) preference;
            if(check.isChecked())
                check.setChecked(Utils.checkSystemLocationSettings(getActivity()));
            return false;
        });

        Preference beaconLocationSettings = findPreference("beaconLocationSettings");
        beaconLocationSettings.setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(getActivity(), SettingsBeaconActivity.class);
            startActivity(intent);
            return false;
        });

        // block NFC Settings and show a hint if no NFC is available
        Preference nfcSettings = findPreference("cbEnableNFC");
        // getDefaultAdapter returns null on devices without NFC. That null check becomes the
        // result passed to checkPreference, which installs its listeners only when the result is
        // false.
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(getActivity());
        // The runnable runs whenever a change is attempted on a device without NFC, showing an
        // alert that explains the missing support.
        checkPreference(nfcSettings, (nfc != null), at.newvoice.mobilib.R.string.no_nfc_support, () -> {
            ADialog dialog = new ADialog(getActivity());
            dialog.setTitle(getString(at.newvoice.mobilib.R.string.no_nfc_title));
            dialog.setMessage(getString(at.newvoice.mobilib.R.string.no_nfc_support));
            dialog.setType(ADialog.Type.alert);
            dialog.setButton(getString(at.newvoice.mobilib.R.string.dialog_about_ok), v -> dialog.dismiss());
            dialog.keepScreenOn();
            dialog.show();
        });
    }

    private void initSipSettings() {
        addPreferencesFromResource(R.xml.sip_settings);

        // Handling for disable / enable SIP service
        final Preference sipEnabled = findPreference("useSIP");
        // The new checkbox value starts or stops the SIP service immediately; returning true lets
        // the value be saved.
        sipEnabled.setOnPreferenceChangeListener((preference, newValue) -> {
            final boolean value = (Boolean) newValue;
            final Intent service = new Intent(getActivity(), SIPService.class);
            if(value){
                L.v("MCALL", "Start SIP Service from Settings now!");
                getActivity().startService(service);
            } else {
                L.v("MCALL", "Stop SIP Service from Settings now!");
                getActivity().stopService(service);
            }
            return true;
        });

        // Handling for advanced SIP settings
        Preference sipAdvancedSettings = findPreference("sipAdvancedsettings");
        sipAdvancedSettings.setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(getActivity(), SIPSettingsActivity.class);
            startActivity(intent);
            return false;
        });

        // The two stored values are set in code and pair by position with the entries shown in the
        // list.
        final ListPreference pttSetting = (ListPreference) findPreference("ptt_comm");
        String [] values = {
            "fd",
            "hd"
        };
        pttSetting.setEntryValues(values);
    }

    private void initUISettings() {
        addPreferencesFromResource(R.xml.ui_settings);

        // camera Camera Picture Size Front
        final ListPreference camraPictureResliution = (ListPreference) findPreference("settings_CamPicSize");
        // A null resolution list means there is no front camera, so the list is disabled with an
        // explanatory summary instead of being filled.
        if(m_application.frontCameraResolution == null){
            camraPictureResliution.setEnabled(false);
            camraPictureResliution.setSummary(at.newvoice.mobilib.R.string.no_front_camera);
        } else {
            camraPictureResliution.setEntries(m_application.frontCameraResolution);
            // Stored values are positions, not resolution text. For three resolutions the values
            // are "0", "1" and "2", and the saved choice indexes into the application's resolution
            // array.
            String [] values = new String[m_application.frontCameraResolution.length];
            int count = 0;
            for (String m_frontCameraResolution : m_application.frontCameraResolution) {
                values[count] = String.valueOf(count);
                count++;
            }
            camraPictureResliution.setEntryValues(values);
        }

        // camera Camera Picture Size Back
        final ListPreference camraPictureResliutionBack = (ListPreference) findPreference("settings_CamPicSizeBack");
        // Same handling for the rear camera, with its own summary when the list is null.
        if(m_application.rearCameraResolution == null){
            camraPictureResliutionBack.setEnabled(false);
            camraPictureResliutionBack.setSummary(at.newvoice.mobilib.R.string.no_rear_camera);
        } else {
            camraPictureResliutionBack.setEntries(m_application.rearCameraResolution);
            String [] values = new String[m_application.rearCameraResolution.length];
            int count = 0;
            for (String m_rearCameraResolution : m_application.rearCameraResolution) {
                values[count] = String.valueOf(count);
                count++;
            }
            camraPictureResliutionBack.setEntryValues(values);
        }
        // Refreshes the alarm arrays from the current launchables.
        loadAlarms();
    }

    private void initKeySettings(){
        // Also called after discovery or deletion, following setPreferenceScreen(null), so the key
        // screen is built from scratch each time.
        addPreferencesFromResource(R.xml.key_settings);
        // Must be assigned before checkForHotKeys, which adds everything into this category.
        m_Keyset = (PreferenceCategory) findPreference("pref_category_keyset");

        checkForHotKeys();
        // The useFlicButton option is blocked on API levels below 19.
        setPreferenceMinSettings("useFlicButton", 19);

        Preference bleButton = findPreference("openBleButtonsSettings");
        bleButton.setOnPreferenceClickListener(preference -> {
                    Intent intent = new Intent(getActivity(), SettingsBleButtonActivity.class);
                    startActivity(intent);
                    return false;
        });

        // The per-device XML with short, long and double press settings is added only when the
        // app's accessibility service is enabled.
        boolean mcAccessibilityServiceStarted = Utils.isAccessibilityEnabled(m_application, MobicallAccessibilityService.getServiceFullName());
        // These device checks mirror those in checkForHotKeys, which leaves the matching dedicated
        // buttons out of the custom key list so they appear only through this XML.
        if(Build.MANUFACTURER.equalsIgnoreCase("samsung") && (Build.DEVICE.equalsIgnoreCase("xcover4lte") || Build.DEVICE.equalsIgnoreCase("xcover3velte") || Build.DEVICE.equalsIgnoreCase("xcover4s"))) {
            if(mcAccessibilityServiceStarted)
                addPreferencesFromResource(R.xml.key_settings_xcover4);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("Spectralink")) {
            if(mcAccessibilityServiceStarted)
                addPreferencesFromResource(R.xml.key_settings_spectralink);
        } else if (Build.DEVICE.equalsIgnoreCase("Ex-Handy10")) {
            if(mcAccessibilityServiceStarted)
                addPreferencesFromResource(R.xml.key_settings_ecom);
        }
    }


    // this will load the Strings and integer values of the alarm list
    private void loadAlarms(){
        String [][] alarm;
        // Without launchables, the list holds only the no-action entry, so key preferences still
        // offer one choice.
        if(m_application.getLaunchables() == null)
            alarm = populateEmptyList();
        else
            alarm = populateLaunchList(m_application.getLaunchables().getAlarmList());

        // copy alarm list into settings
        m_alarm_Strings = alarm[0];
        m_alarm_Position = alarm[1];
    }

    // this will load the Strings and integer values of the task list
    private void loadTasks(){
        String [][] task;
        if(m_application.getLaunchables() == null)
            task = populateEmptyList();
        else
            task = populateLaunchList(m_application.getLaunchables().getTaskList());

        // copy task list into settings
        m_task_Strings = task[0];
        m_task_Position = task[1];
    }

    // this will load the Strings and integer values of the camera list
    private void loadCameras(){
        String [][] cam;
        if (m_application.getLaunchables() == null)
            cam = populateEmptyList();
        else
            cam = populateLaunchList(m_application.getLaunchables().getCameraList());

        // copy camera list into settings
        m_cam_Strings = cam[0];
        m_cam_Position = cam[1];
    }

    // this will load the Strings and integer values of the TAE list
    private void loadTAE() {
        String [][] tae;
        if (m_application.getLaunchables() == null)
            tae = populateEmptyList();
        else
            tae = populateLaunchList(m_application.getLaunchables().getTAEList());

        // copy TAE list into settings
        m_tae_Strings = tae[0];
        m_tae_Position = tae[1];
    }

    // this will load both arrays when the launchables are empty or NULL
    private String[][] populateEmptyList(){
        // Two rows of one column: row 0 holds the labels and row 1 the values.
        String[][] temp = new String[2][1];
        temp[0][0] = getString(at.newvoice.mobilib.R.string.settings_key_no_action_selected);
        temp[1][0] = "NA";

        return temp;
    }

    // this will load both arrays when the launchables are present
    private String[][] populateLaunchList(Vector<MSGLaunchables.Launch> al){
        // Has one column more than the list, for the leading no-action entry. For launches A and
        // B, the labels are [no action, A.KEY, B.KEY] and the values are ["NA", "0", "1"], so
        // stored value n refers to launch n.
        String[][] temp = new String[2][al.size()+1];
        temp[0][0] = getString(at.newvoice.mobilib.R.string.settings_key_no_action_selected);
        temp[1][0] = "NA";
        // i runs from 1 to size, so list item i-1 lands in column i.
        for(int i=1; i<=al.size(); i++){
            temp[0][i] = al.get(i-1).KEY;
            temp[1][i] = String.valueOf(i-1);
        }

        return temp;
    }

    private void checkForHotKeys() {
        Preference button = findPreference("discoverButton");
        button.setOnPreferenceClickListener(preference -> {
            startButtonDiscovery();
            return true;
        });

        Preference blutrak = findPreference("discoverBlutrak");
        blutrak.setOnPreferenceClickListener(preference -> {
            startBluetrakDiscovery();
            return true;
        });

        // compareTo == 0 is an exact, case-sensitive match on the device name. That device gets
        // short and long emergency and PTT keys; other devices get camera-button keys only when
        // the stored nv_settings_hasCameraButton flag is true.
        if(DeviceUtils.getDeviceName().compareTo("Fly rock") == 0){
            loadEmergencyButton();
            loadPTTButton();
        } else if(NApplication.getApplicationSharedPreferences().getBoolean("nv_settings_hasCameraButton", false))
            loadCameraButtons();

        if(Build.MANUFACTURER.equalsIgnoreCase("sonimtech")) {
            // Reuses the alarm-backed list built by createPrefCat, but replaces its summary with
            // the device name.
            ListPreference pref = createPrefCat("settings_Sonim_SOS", at.newvoice.mobilib.R.string.settings_SOS_key, at.newvoice.mobilib.R.string.settings_SOS_key_sum);
            pref.setSummary(DeviceUtils.getDeviceName());
            m_Keyset.addPreference(pref);

            // Stored behavior values. The shown labels come from a resource array and pair with
            // these by position.
            String[] sonimTypes = {
                    "LONG",
                    "DOUBLE",
            };
            ListPreference key_behavior = new ListPreference(getActivity());
            key_behavior.setKey("settings_SOS_behavior");
            key_behavior.setDefaultValue("LONG");
            key_behavior.setEntries(at.newvoice.mobilib.R.array.settings_SOS_key_behavior_entries);
            key_behavior.setEntryValues(sonimTypes);
            key_behavior.setTitle(at.newvoice.mobilib.R.string.settings_SOS_key_behavior);
            // ListPreference formats a "%s" summary with the label of the selected entry, so the
            // current choice is shown.
            key_behavior.setSummary("%s");
            m_Keyset.addPreference(key_behavior);

            // Show EditTextPreference
            EditTextPreference sos_delay = new EditTextPreference(getActivity());
            // Limits the keyboard to digits; the value is still stored as a string, with "1000" as
            // its default.
            sos_delay.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            sos_delay.setKey("settings_SOS_behavior_delay");
            sos_delay.setDefaultValue("1000");
            sos_delay.setTitle(at.newvoice.mobilib.R.string.settings_SOS_key_behavior_delay);
            sos_delay.setSummary(at.newvoice.mobilib.R.string.settings_SOS_key_behavior_delay_sum);
            m_Keyset.addPreference(sos_delay);
        }

        if(Build.MANUFACTURER.equalsIgnoreCase("ruggear") || Build.MANUFACTURER.equalsIgnoreCase("isafemobile")) {
            // Uses the same key as the block above, but the choices are replaced with a single TAE
            // emergency entry, stored as "tae" and preselected.
            ListPreference pref = createPrefCat("settings_Sonim_SOS", at.newvoice.mobilib.R.string.settings_SOS_key, at.newvoice.mobilib.R.string.settings_SOS_key_sum);
            String [] names = {
                    getString(at.newvoice.mobilib.R.string.settings_launch_emergency_tae)
            };
            String [] values = {
                    "tae"
            };
            pref.setEntries(names);
            pref.setEntryValues(values);
            pref.setValue(values[0]);
            pref.setSummary(DeviceUtils.getDeviceName());
            m_Keyset.addPreference(pref);
        }

        // Xcover, Spectralink and Ecom key setting
        final CustomButtonSettings buttonSettings = NApplication.getApplicationButtonSettings();
        if(Build.MANUFACTURER.equalsIgnoreCase("samsung") && (Build.DEVICE.equalsIgnoreCase("xcover4lte") || Build.DEVICE.equalsIgnoreCase("xcover3velte") || Build.DEVICE.equalsIgnoreCase("xcover4s"))) {
            if(!buttonSettings.isConfigured(XCOVER_BUTTON_KEY_CODE)) {
                buttonSettings.setNewKey(XCOVER_BUTTON_KEY_CODE, getString(at.newvoice.mobilib.R.string.settings_xcover_button), "NA");
            }
        } else if (Build.MANUFACTURER.equalsIgnoreCase("Spectralink")) {
            // add Spectralink button code
            if(!buttonSettings.isConfigured(SPECTRALINK_RED_BUTTON_KEY_CODE))
                buttonSettings.setNewKey(SPECTRALINK_RED_BUTTON_KEY_CODE, getString(at.newvoice.mobilib.R.string.settings_spectralink_button), "NA");
        } else if (Build.DEVICE.equalsIgnoreCase("Ex-Handy10")) {
            if(!buttonSettings.isConfigured(ECOM_RED_BUTTON_KEY_CODE))
                buttonSettings.setNewKey(ECOM_RED_BUTTON_KEY_CODE, getString(at.newvoice.mobilib.R.string.settings_ecom_button), "NA");
        }

        // Reads the names from the static field. Names equal to the three dedicated button labels
        // are skipped, because initKeySettings covers those through device XML. Every other name
        // gets a custom key preference at its index.
        m_KeyNames = mButSettings.getKeyNames();
        for(int i=0; i < m_KeyNames.length;i++) {
            if(m_KeyNames[i].equalsIgnoreCase(getString(at.newvoice.mobilib.R.string.settings_xcover_button)) ||
                    m_KeyNames[i].equalsIgnoreCase(getString(at.newvoice.mobilib.R.string.settings_spectralink_button)) ||
                    m_KeyNames[i].equalsIgnoreCase(getString(at.newvoice.mobilib.R.string.settings_ecom_button)))
                L.v("MCALL", "Do not add button in settings for Phone " + Build.MODEL +" because it has a special xml file with short, long, double press!");
            else
                addCustomButtonPreference(i);
        }
    }

    private void addCustomButtonPreference(final int index) {
        // Each custom key offers one action, TAE emergency, stored as "tae" and preselected; the
        // summary shows that raw value.
        String [] names = {
                getString(at.newvoice.mobilib.R.string.settings_launch_emergency_tae)
        };
        String [] values = {
                "tae"
        };
        String title = m_KeyNames[index];

        final nvListPreference pref = new nvListPreference(getActivity());
        pref.setEntries(names);
        pref.setEntryValues(values);
        pref.setValue(values[0]);
        pref.setTitle(title);
        pref.setSummary(values[0]);
        // Long clicks reach here through the listener set in onCreateView; the dialog asks for
        // confirmation before deleting.
        pref.setOnLongClickListener(v -> {
                ADialog dialog = new ADialog(getActivity());
                dialog.setTitle(getString(R.string.delete_custom_key_title));
                dialog.setMessage(String.format(getString(R.string.delete_custom_key_message), pref.getTitle(), pref.getSummary()));
                dialog.setType(ADialog.Type.question);
                dialog.setIcon(R.drawable.trash);
                dialog.setButton(getString(at.newvoice.mobilib.R.string.records_head_btn_delete), v1 -> {
                    // Deletes by the index captured when this preference was built, then clears
                    // and rebuilds the key screen so indexes and titles match the updated settings
                    // again.
                    mButSettings.removeActionbyIndex(index);
                    setPreferenceScreen(null);
                    initKeySettings();
                    dialog.dismiss();
                });
                dialog.setButton2(getString(at.newvoice.mobilib.R.string.detail_clear_dialog_no), v1 -> dialog.dismiss());
                dialog.show();
            return true;
        });
        m_Keyset.addPreference(pref);
    }

    private void loadCameraButtons(){
        // Short and long press entries take their choices from fixed camera resource arrays rather
        // than from the alarm list.
        m_Keyset.addPreference(loadCameraButton("nv_settings_camera_short", at.newvoice.mobilib.R.string.settings_cambutton_short_title, at.newvoice.mobilib.R.string.settings_cambutton_short_sum));
        m_Keyset.addPreference(loadCameraButton("nv_settings_camera_long", at.newvoice.mobilib.R.string.settings_cambutton_long_title, at.newvoice.mobilib.R.string.settings_cambutton_long_sum));
    }

    private void loadEmergencyButton(){
        // Short and long press emergency keys, each offering the alarm list.
        m_Keyset.addPreference(createPrefCat("settings_ShortEmergency", at.newvoice.mobilib.R.string.settings_key_emergency_button, at.newvoice.mobilib.R.string.settings_key_emergency_button_desc));
        m_Keyset.addPreference(createPrefCat("settings_LongEmergency", at.newvoice.mobilib.R.string.settings_key_long_emergency_button, at.newvoice.mobilib.R.string.settings_key_long_emergency_button_desc));
    }

    private void loadPTTButton(){
        // Short and long press PTT keys, built the same way as the emergency keys.
        m_Keyset.addPreference(createPrefCat("settings_ShortPTT", at.newvoice.mobilib.R.string.settings_key_ptt_button, at.newvoice.mobilib.R.string.settings_key_ptt_button_desc));
        m_Keyset.addPreference(createPrefCat("settings_LongPTT", at.newvoice.mobilib.R.string.settings_key_long_ptt_button, at.newvoice.mobilib.R.string.settings_key_long_ptt_button_desc));
    }

    private ListPreference createPrefCat(String key, int title, int summary) {
        // The choices are the alarm labels and positions from loadAlarms, so that must run first.
        // The default "NA" matches the no-action entry, so a key with no stored value shows as no
        // action.
        ListPreference pref = new ListPreference(getActivity());
        pref.setKey(key);
        pref.setEntries(m_alarm_Strings);
        pref.setEntryValues(m_alarm_Position);
        pref.setDialogTitle(title);
        pref.setTitle(title);
        pref.setSummary(summary);
        pref.setDefaultValue("NA");
        return pref;
    }

    private ListPreference loadCameraButton(String key, final int title, final int summary){
        // Same shape as createPrefCat, but entries and values come from fixed resource arrays.
        ListPreference pref = new ListPreference(getActivity());
        pref.setKey(key);
        pref.setEntries(at.newvoice.mobilib.R.array.set_xc2_cam_entries);
        pref.setEntryValues(at.newvoice.mobilib.R.array.set_xc2_cam_values);
        pref.setDialogTitle(title);
        pref.setTitle(title);
        pref.setSummary(summary);
        pref.setDefaultValue("NA");
        return pref;
    }

    private void startButtonDiscovery() {
        final ButtonDiscoverDialog dialogDiscover = new ButtonDiscoverDialog(getActivity());
        dialogDiscover.setButton(getResources().getString(at.newvoice.mobilib.R.string.dialog_btn_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK after discovery reloads the key names and rebuilds the key screen so a newly
                // found button appears as a custom key.
                m_KeyNames = mButSettings.getKeyNames();
                setPreferenceScreen(null);
                initKeySettings();
                dialogDiscover.dismiss();
            }
        });
        dialogDiscover.show();
    }

    private void startBluetrakDiscovery() {
        final BlutrakDiscoverDialog dialogDiscover = new BlutrakDiscoverDialog(getActivity());
        // Has only a cancel button, and nothing is rebuilt afterwards.
        dialogDiscover.setButton(getResources().getString(at.newvoice.mobilib.R.string.dialog_btn_cancle), v -> dialogDiscover.dismiss());
        dialogDiscover.show();
    }

    private void initBackupSettings() {
        addPreferencesFromResource(R.xml.backup_settings);

        Preference export = findPreference("exportButton");
        export.setOnPreferenceClickListener(preference -> {
            // The JSON is taken when export is clicked, before the name dialog, so changes made
            // while the dialog is open are not included.
            String json = Utils.androidPreferencesToJSON(NApplication.getApplicationSharedPreferences());
            // request name for backup
            String defaultTitle = NApplication.getApplicationSharedPreferences().getString("ebClientID", "NOCLIENTID");
            // Default name is the stored client id, or NOCLIENTID, followed by an underscore and
            // System.currentTimeMillis().
            defaultTitle += "_" + System.currentTimeMillis();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(at.newvoice.mobilib.R.string.settings_backup_name);
            // Set up the input
            final EditText input = new EditText(getActivity());
            // Specify the type of input expected;
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setText(defaultTitle);
            builder.setView(input);
            // Set up the buttons
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                String m_Text = input.getText().toString();
                // send backup to server
                Intent requestBackupList = new Intent(MobiCallBasicXMLSocket.NV_SEND_CONFIG_EXPORT);
                requestBackupList.setPackage(NApplication.CONTEXT.getPackageName());
                requestBackupList.putExtra(MobiCallBasicXMLSocket.NV_CONFIG_JSON_PAYLOAD, json);
                requestBackupList.putExtra(MobiCallBasicXMLSocket.NV_CONFIG_TITLE, m_Text);
                getActivity().sendBroadcast(requestBackupList);
                ADialog dialog1 = new ADialog(getActivity());
                dialog1.setTitle(getString(at.newvoice.mobilib.R.string.dialog_wait_room_status_title));
                dialog1.setMessage(getString(at.newvoice.mobilib.R.string.settings_sending));
                // The process dialog waits with a timeout of 30 and a failure text, and closes on
                // the NV_CONFIG_SAVED broadcast with a success text.
                dialog1.setType(ADialog.Type.process);
                dialog1.setTimeout(30, at.newvoice.mobilib.R.string.settings_export_failed);
                dialog1.dismissOnBroadcast("NV_CONFIG_SAVED", true, at.newvoice.mobilib.R.string.settings_exported);
                dialog1.show();
            });
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel());
            builder.show();
            return false;
        });

        Preference importPrefs = findPreference("importButton");
        importPrefs.setOnPreferenceClickListener(preference -> {
            // A new receiver is created on each click and handles the broadcast carrying the
            // backup file list.
            BroadcastReceiver m_Import = new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent intent) {
                    // File names arrive as one colon-separated string; an empty string means there
                    // is no backup and only a toast is shown.
                    String files = intent.getStringExtra("NV_CONFIG_BACKUP_FILELIST");
                    if(files.isEmpty())
                        Toast.makeText(getActivity(), at.newvoice.mobilib.R.string.settings_nobackup, Toast.LENGTH_LONG).show();
                    else {
                        // A list already on screen takes precedence, so a repeated broadcast does
                        // not stack dialogs.
                        if (m_BackupSelect != null)
                            if (m_BackupSelect.isShowing())
                                return;

                        final String [] fileNames = files.split(":");
                        int [] images = new int[fileNames.length];
                        // Every row gets the same icon.
                        Arrays.fill(images, R.drawable.settings_small); //Fill the array with the same icon
                        m_BackupSelect = new ADialog(getActivity(), true, null);
                        m_BackupSelect.setType(ADialog.Type.list);
                        m_BackupSelect.setTitle(at.newvoice.mobilib.R.string.settings_select_backup);
                        m_BackupSelect.setIcon(R.drawable.settings);
                        DialogListAdapter m_Adapter = new DialogListAdapter(getActivity(), fileNames, images);
                        m_BackupSelect.setAdapter(m_Adapter);
                        // Picking a row requests that file by name through a package-limited
                        // broadcast, then waits for NV_CONFIG_LOADED or the timeout.
                        m_BackupSelect.setOnItemClickListener((parent, view, position, id) -> {
                            Intent intent1 = new Intent(MobiCallBasicXMLSocket.NV_CONFIG_BACKUP_REQUEST);
                            intent1.putExtra(MobiCallBasicXMLSocket.NV_CONFIG_BACKUP_REQUEST_FILE, fileNames[position]);
                            intent1.setPackage(NApplication.CONTEXT.getPackageName());
                            getActivity().sendBroadcast(intent1);
                            m_BackupSelect.dismiss();
                            ADialog dialog1 = new ADialog(getActivity());
                            dialog1.setTitle(getString(at.newvoice.mobilib.R.string.dialog_wait_room_status_title));
                            dialog1.setMessage(getString(at.newvoice.mobilib.R.string.settings_receiving));
                            dialog1.setType(ADialog.Type.process);
                            dialog1.setTimeout(30, at.newvoice.mobilib.R.string.settings_import_failed);
                            dialog1.dismissOnBroadcast("NV_CONFIG_LOADED", true, at.newvoice.mobilib.R.string.settings_imported);
                            dialog1.show();
                        });
                        m_BackupSelect.show();
                    }
                }
            };
            // The previous receiver is dropped first so only one listens. The new one is
            // registered before the request goes out, so the reply cannot arrive before anyone is
            // listening.
            if (m_ImportReceiver != null)
                getActivity().unregisterReceiver(m_ImportReceiver);
            m_ImportReceiver = m_Import;
            getActivity().registerReceiver(m_Import, new IntentFilter("NV_CONFIG_RECEIVED_BACKUPLIST"));
            // Requests the backup list; the answer is handled by the receiver registered above.
            Utils.broadCastAction(MobiCallBasicXMLSocket.NV_CONFIG_GETBACKUPS);
            return false;
        });
    }

    private void setPreferenceMinSettings(final String prefKey, int apiVersionCode){
        // On API levels at or above the minimum, nothing is installed. Below it, for example level
        // 18 with a minimum of 19, ticking shows a toast with the Android release and forces the
        // box back off.
        if(Build.VERSION.SDK_INT >= apiVersionCode)
            return;
        findPreference(prefKey).setOnPreferenceChangeListener((preference, newValue) -> {
            boolean checked = (boolean) newValue;
            if(checked) {
                Toast.makeText(getActivity(), String.format(getResources().getString(at.newvoice.mobilib.R.string.settings_feature_not_supported), Build.VERSION.RELEASE), Toast.LENGTH_LONG).show();
                ((CheckBoxPreference) preference).setChecked(false);
            }
            // Returning false also stops any new value from being saved, so the stored setting
            // never changes on an unsupported level.
            return false;
        });
    }

    private void checkPreference(Preference preference, boolean result, int messageId, Runnable executable){
        // Nothing is installed when result is true. Otherwise a click shows the message as a
        // toast, and any change attempt runs the optional runnable and is refused, so the stored
        // value stays as it was.
        if(!result) {
            preference.setOnPreferenceClickListener(preference1 -> {
                Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG).show();
                return true;
            });

            preference.setOnPreferenceChangeListener((preference1, newValue) -> {
                if(executable != null)
                    executable.run();
                return false;
            });
        }
    }

}
