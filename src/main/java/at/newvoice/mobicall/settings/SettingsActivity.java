/*
 * Shows the settings headers behind a password dialog and reacts to two groups of preference
 * changes. The logged-in flag, the password and the logout timer are static, so every instance
 * shares them. A correct password sets the flag, and destroying the screen starts a five-minute
 * timer that clears it, so reopening within that time skips the dialog. While resumed, the
 * activity locks or frees the screen orientation and asks for fine location permission when a
 * location switch is turned on. If that permission is denied, both location switches are turned
 * back off.
 */
package at.newvoice.mobicall.settings;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.dialogs.PasswordDialog;
import at.newvoice.mobicall.ui.base.OrientedPreferenceActivity;

import ch.newvoice.mobicall.fragment.SettingsFragment;
import ch.newvoice.mobicall.log.L;

import java.util.List;

public class SettingsActivity extends OrientedPreferenceActivity implements
                OnSharedPreferenceChangeListener
{
	public static final String				SET_S_PTT				= "settings_ShortPTT";

	public static final String				SET_L_PTT				= "settings_LongPTT";
	
	public static final String				SET_S_EMG				= "settings_ShortEmergency";
	
	public static final String				SET_L_EMG				= "settings_LongEmergency";
	
	public static final String				SET_CAM_LONG			= "nv_settings_camera_long";
	
	public static final String				SET_CAM_SHORT			= "nv_settings_camera_short";
	
	public static final String				SET_CAMERA_BUTTON		= "nv_settings_hasCameraButton";
	
	public static final String				SET_SOS_BEHAVIOR		= "settings_SOS_behavior";
	public static final String				SET_SONIM_SOS		= "settings_Sonim_SOS";

	public static final String				SET_SOS_BEHAVIOR_DEFAULT	= "LONG";
	
	public static final String				SET_SOS_BEHAVIOR_DELAY	= "settings_SOS_behavior_delay";

	public static final String				SET_SOS_BEHAVIOR_DELAY_DEFAULT	= "1000";
	
	public static final String				NO_ACTION				= "NA";
	
	private static boolean					loggedIn;
	
	private static String					password;
	
	/**
	 * 5 * 60 * 1000 gives 300000 ms.
	 */
	private static final int				loginTimeOutMs			= 5 * 60 * 1000;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that first loads this class, so
	 * the logout runnable runs on that thread.
	 */
	private static final Handler			mainThreadHandler		= new Handler();
	
	private static final Runnable			logoutRunnable			= new Runnable()
																{
																	@Override
																	public void run()
																	{
																		loggedIn = false;
																	}
																};
	
	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target)
	{
		loadHeadersFromResource(R.xml.headers_preference, target);
		
		final SharedPreferences preferences = NApplication.getApplicationSharedPreferences();
		// The password is read again on every header build, so a changed stored value applies the
		// next time the screen opens.
		password = preferences.getString("uiSettingsPassword", "1234");
		
		init();
		
	}
	
	@Override
	protected boolean isValidFragment(String fragmentName)
	{
		// Only SettingsFragment may be loaded from a header; any other fragment name is refused.
		return SettingsFragment.class.getName().equals(fragmentName);
	}
	
	private void init()
	{
		if (!loggedIn)
		{
			// runOnUiThread runs the dialog at once when already on the UI thread, and otherwise
			// posts it there.
			runOnUiThread(this::loadPasswordDialog);
		}
	}

	private void loadPasswordDialog() {
		final PasswordDialog passwordDialog = new PasswordDialog(this);
		// Back closes both the dialog and the activity, so dismissing the dialog with the back key
		// does not reach the settings.
		passwordDialog.setCallbackButtons(new int[]{
				KeyEvent.KEYCODE_BACK,
		}, (keyCode, event) -> {
			passwordDialog.dismiss();
			SettingsActivity.this.finish();
		});

		passwordDialog.setButton(getString(R.string.dialog_about_ok), v -> {
			final String inputPassword = passwordDialog.getPassword();
			passwordDialog.dismiss();
			// compareTo returning 0 means the strings are equal. A wrong entry finishes the
			// activity after the toast, so each new attempt needs the screen to be opened again.
			if (inputPassword.compareTo(password) == 0) {
				loggedIn = true;
			} else {
				showWrongPasswordToast();
				SettingsActivity.this.finish();
			}
		});

		passwordDialog.show();
	}

	public void showWrongPasswordToast() {
		Toast.makeText(this, R.string.wrong_password, Toast.LENGTH_LONG).show();
	}
	
	/***********************************************************************************************
	 * Activity.
	 **********************************************************************************************/
	@Override
	protected void onPause()
	{
		L.v("SettingsScreen paused");
		
		final SharedPreferences sharedPreferences = NApplication.getApplicationSharedPreferences();
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		L.v("SettingsScreen resumed");
		
		final SharedPreferences sharedPreferences = NApplication.getApplicationSharedPreferences();
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		// The timer starts only on destroy, and removing any pending logout first makes the five
		// minutes count from the latest close. A logout still pending when the screen reopens is
		// not cancelled; it clears the flag while the screen is open, and that takes effect at the
		// next header build.
		if (loggedIn)
		{
			mainThreadHandler.removeCallbacks(logoutRunnable);
			mainThreadHandler.postDelayed(logoutRunnable, loginTimeOutMs);
		}
		
		super.onDestroy();
	}
	
	/***********************************************************************************************
	 * {@link OnSharedPreferenceChangeListener}.
	 **********************************************************************************************/
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key)
	{
		if (TextUtils.equals(key, "cbLockOrientation"))
		{
			int orientation;
			final boolean lockOrientation = sharedPreferences.getBoolean(key, false);
			if (lockOrientation)
			{
				// Locking freezes the device's current orientation as a fixed landscape or
				// portrait request.
				orientation = getResources().getConfiguration().orientation;
				if (orientation == Configuration.ORIENTATION_LANDSCAPE)
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				else
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
			else
			{
				orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
			}

			// On API level 26 the requested orientation is left unchanged.
			if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
				L.d("Setting screen orientation due to " +
						"sharedPreferencesChange: " + orientation + "(" + this + ")");
				setRequestedOrientation(orientation);
			}
		}
		else if (TextUtils.equals(key, "cbSendPosition")
				|| TextUtils.equals(key, "cbEnableNativeBeaconLocation"))
		{
			final boolean enabled = sharedPreferences.getBoolean(key, false);
			if (enabled)
			{
				// Request code 128 ties the answer to onRequestPermissionsResult below.
				checkAndRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION,
						R.string.permission_access_location,
						128);
			}

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == 128) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_DENIED) {
				final SharedPreferences sharedPreferences =
						NApplication.getApplicationSharedPreferences();
				final SharedPreferences.Editor editor =
						sharedPreferences.edit();
				// Writing false fires onSharedPreferenceChanged again while resumed, but with
				// false it requests nothing, so no request loop forms.
				editor.putBoolean("cbSendPosition", false);
				editor.putBoolean("cbEnableNativeBeaconLocation", false);
				editor.apply();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
