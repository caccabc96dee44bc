/*
 * Seeds two boolean preferences with true only when they have no stored value, so values already
 * saved, including false, survive every call.
 */
package at.newvoice.mobicall.config;

import android.content.SharedPreferences;

public class DefaultSettings {

	private DefaultSettings() {
	}

	public static void apply(SharedPreferences preferences) {
		SharedPreferences.Editor edit = preferences.edit();
		if (!preferences.contains("cbEnableNativeBeaconLocation")) {
			edit.putBoolean("cbEnableNativeBeaconLocation", true);
		}
		if (!preferences.contains("cbSendPosition")) {
			edit.putBoolean("cbSendPosition", true);
		}
		edit.apply();
	}

}
