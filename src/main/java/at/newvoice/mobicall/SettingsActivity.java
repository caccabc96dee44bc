/*
 * Settings screen behind a password. Building the headers reads the expected password from the
 * "uiSettingsPassword" preference and, unless a login is still valid, shows a password dialog;
 * back or a wrong entry closes the screen. The login flag and its timer are static, so they
 * outlive a single instance. Destroying a logged-in screen restarts a five-minute timer, and after
 * it runs the next visit asks again. While resumed, the screen listens for preference changes to
 * apply the orientation lock and to request location permission.
 */
package at.newvoice.mobicall;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import at.newvoice.mobicall.dialogs.PasswordDialog;

import ch.newvoice.mobicall.fragment.SettingsFragment;
import ch.newvoice.mobicall.interfaces.IButtonPressed;

import java.util.List;

public class SettingsActivity extends OrientedPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * These are public preference keys and default values; this class reads none of them.
     */
    public static final String SET_S_PTT = "settings_ShortPTT";
    public static final String SET_L_PTT = "settings_LongPTT";
    public static final String SET_S_EMG = "settings_ShortEmergency";
    public static final String SET_L_EMG = "settings_LongEmergency";

    public static final String SET_CAM_SHORT = "nv_settings_camera_short";
    public static final String SET_CAM_LONG = "nv_settings_camera_long";
    public static final String NO_ACTION = "NA";

    public static final String SET_CAMERA_BUTTON = "nv_settings_hasCameraButton";

    public static final String SET_SOS_BEHAVIOR = "settings_SOS_behavior";
    public static final String SET_SOS_BEHAVIOR_DELAY = "settings_SOS_behavior_delay";
    public static final String SET_SOS_BEHAVIOR_DELAY_DEFAULT = "1000";
    public static final String SET_SOS_BEHAVIOR_DEFAULT = "LONG";

    public static final String SET_SONIM_SOS = "settings_Sonim_SOS";

    /**
     * The expected password, the login flag, and the handler and runnable that clear the flag are
     * static, so every instance shares them.
     */
    private static String m_sPassword;
    private static boolean m_bLoggedIn = false;
    private static Handler m_logoutHandler = new Handler();
    private static final int m_loginTout = 5 * 60 * 1000; // 5 Min

    @Override
    @SuppressLint("NewApi")
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.headers_preference, target);

        // get password
        m_sPassword = NApplication.getApplicationSharedPreferences().getString("uiSettingsPassword", "1234");
        init();
    }


    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only SettingsFragment may be loaded from the headers; any other fragment name is
        // refused.
        return SettingsFragment.class.getName().equals(fragmentName);
    }

    private void init() {
        // ask for password
        if (!m_bLoggedIn) {
            // While the login flag holds, no dialog appears, so reopening within the timeout skips
            // the password.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    loadPasswordDialog();
                }
            });
        }
    }

    private void loadPasswordDialog() {
        final PasswordDialog pwd = new PasswordDialog(this);
        // Back closes both the dialog and the settings screen, so the settings cannot be reached
        // without the password.
        pwd.setCallbackButtons(new int[]{KeyEvent.KEYCODE_BACK}, new IButtonPressed() {
            @Override
            public void onKeyPressed(int iKeyCode, KeyEvent event) {
                pwd.dismiss();
                finish();
            }
        });
        pwd.setButton(getString(R.string.dialog_about_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an exact, case-sensitive match logs in and keeps the settings open;
                // anything else shows a toast and closes the screen.
                String password = pwd.getPassword();
                pwd.dismiss();

                // check password
                if (password.compareTo(m_sPassword) == 0) {
                    m_bLoggedIn = true;
                } else {
                    ShowWrongPassMsg();
                    finish();
                }
            }
        });
        pwd.show();
    }

    public void ShowWrongPassMsg() {
        Toast.makeText(this, R.string.wrong_password, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onPause() {
        NApplication.getApplicationSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        NApplication.getApplicationSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The timer starts only after a successful login. Removing the pending runnable first
        // makes the five minutes count from the latest destroy.
        if (m_bLoggedIn) {
            // start timer again
            m_logoutHandler.removeCallbacks(m_LogoutRunnable);
            m_logoutHandler.postDelayed(m_LogoutRunnable, m_loginTout);
        }
        super.onDestroy();
    }

    private static Runnable m_LogoutRunnable = new Runnable() {
        @Override
        public void run() {
            m_bLoggedIn = false;
        }
    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // With the lock checked, the screen keeps its current orientation: landscape if it is
        // landscape now, portrait otherwise. With the lock unchecked, orientation follows the
        // sensor.
        if (key.equals("cbLockOrientation")) {
            int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            if (sharedPreferences.getBoolean(key, false)) {
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            } else {
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            }
            setRequestedOrientation(orientation);
        } else {
            // Turning on either location option requests fine location; turning one off requests
            // nothing.
            if (key.equals("cbSendPosition") || key.equals("cbEnableBeaconLocation")) {
                if (sharedPreferences.getBoolean(key, false)) {
                    checkAndRequestPermission(android.Manifest.permission.ACCESS_FINE_LOCATION,
                            R.string.permission_access_location, REQUEST_CODE_LOCATION);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Other codes, including the batched one, go to the base class.
        if (requestCode != REQUEST_CODE_LOCATION) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result, as from a cancelled request, changes nothing. A denial turns
        // "cbSendPosition" and "cbEnableBeaconLocation" off.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // If this screen's listener is registered, writing false comes back to it for both
            // keys, and because both now read false, no new request follows.
            SharedPreferences settings = NApplication.getApplicationSharedPreferences();
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("cbSendPosition", false);
            editor.putBoolean("cbEnableBeaconLocation", false);
            editor.commit();
        }
    }


}
