/*
 * Keeps a process-wide cache of hidden device addresses, loaded lazily from the private
 * "hiddenBleDevices" preferences and written back in full on each addition.
 */
package ch.newvoice.mobicall.beacon;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class HiddenBeaconsList {
	/**
	 * Filled on the first call; later calls return the cache and ignore the Context.
	 */
	private static HashSet<String> hiddenDevices;

	public static HashSet<String> getHiddenDevices(Context c) {
		if (hiddenDevices == null) {
			hiddenDevices = new HashSet<>();
			// Copied into a new HashSet because the set returned by getStringSet must not be
			// modified.
			hiddenDevices.addAll(loadHiddenDevices(c));
		}

		return hiddenDevices;
	}

	public static void addHiddenDevice(Context c, String address) {
		HashSet<String> list = getHiddenDevices(c);
		// A duplicate address leaves the set unchanged, but the set is still written back.
		list.add(address);
		storeHiddenDevices(c, list);
	}

	private static Set<String> loadHiddenDevices(Context c) {
		SharedPreferences preferences = getSharedPreferences(c);
		return preferences.getStringSet("hiddenMacAddresses", new HashSet<String>());
	}

	private static void storeHiddenDevices(Context c, HashSet<String> listOfHiddenMacAddresses) {
		SharedPreferences preferences = getSharedPreferences(c);
		preferences.edit().putStringSet("hiddenMacAddresses", listOfHiddenMacAddresses).apply();
	}

	private static SharedPreferences getSharedPreferences(Context c) {
		return c.getSharedPreferences("hiddenBleDevices", Context.MODE_PRIVATE);
	}
}
