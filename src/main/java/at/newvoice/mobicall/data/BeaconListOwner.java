/*
 * Keeps the known-beacon list in memory and persists it as raw XML, with its version string, in a
 * private "beaconList" preferences file. init registers for changes to the application preferences
 * and loads the stored list, and start enables refreshing. A refresh requests a new list when
 * native beacon location is on and the server version in the application preferences differs from
 * the stored local version. It also arms a two-minute re-check that keeps asking while the
 * versions differ. Received lists are stored, sorted by MAC and swapped in on the main thread.
 */
package at.newvoice.mobicall.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobicall.net.ConnectionManager;
import at.newvoice.mobicall.xml.incoming.BeaconListParsing;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.DevUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BeaconListOwner implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String STORAGE_KEY_BEACON_LIST = "beacon_list";
	/**
	 * 2 × 60 × 1000 = 120000 ms between re-checks.
	 */
	private static final int REQUEST_TIMEOUT_MS = 2 * 60 * 1000;

	/**
	 * Replaced as a whole rather than edited, so a reader holding an old reference keeps a
	 * consistent list.
	 */
	private List<BeaconListParsing.KnownBeacon> knownBeacons = new ArrayList<>(0);
	private SharedPreferences beaconListSharedPreferences;
	private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
	/**
	 * Until start, preference changes and time-outs return early from refreshListIfNecessary.
	 */
	private boolean started = false;


	public void init(Context ctx) {
		NApplication.getApplicationSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// Mode 0 is Context.MODE_PRIVATE. init must run before start, because the refresh reads
		// these preferences.
		beaconListSharedPreferences = ctx.getSharedPreferences("beaconList", 0);
		loadStoredBeaconList();
	}

	public void start() {
		started = true;
		refreshListIfNecessary();
	}

	public List<BeaconListParsing.KnownBeacon> getKnownBeacons() {
		return knownBeacons;
	}

	private void loadStoredBeaconList() {
		final String beaconListXml = beaconListSharedPreferences.getString(STORAGE_KEY_BEACON_LIST, null);
		if (beaconListXml == null) {
			L.i("There was no beacon list stored.");
			return;
		}
		// Stored lists keep parsed order; only lists arriving through onNewBeaconListReceived are
		// sorted.
		knownBeacons = BeaconListParsing.parse(beaconListXml);
		L.i("Loaded stored beacon list with " + knownBeacons.size() + " entries.");
		// TODO testing..
		DevUtils.devRun(() -> knownBeacons.add(new BeaconListParsing.KnownBeacon("60:77:71:9D:50:89")));
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
		// Either a new server version or toggling native beacon location can trigger a refresh.
		if ("beaconListLastModified".equals(s) ||
				"cbEnableNativeBeaconLocation".equals(s)) {
			refreshListIfNecessary();
		}
	}

	private void refreshListIfNecessary() {
		if (!started) {
			return;
		}
		final SharedPreferences settingsSharedPrefs = NApplication.getApplicationSharedPreferences();
		if (!settingsSharedPrefs.getBoolean("cbEnableNativeBeaconLocation", false)) {
			L.d("Not refreshing known beacon list: Native beacon scanning is not active.");
			return;
		}
		String serverBeaconListVersion = getLatestServerBeaconListVersion();
		String localBeaconListVersion = getLatestLocalBeaconListVersion();
		// Example: before anything is stored, the local default "not_loaded" never equals the
		// server default "", so a request is still sent, passing "".
		if (localBeaconListVersion.equals(serverBeaconListVersion)) {
			L.d("Not refreshing known beacon list: Already loaded this version: " + serverBeaconListVersion);
			return;
		}
		L.i("Triggering loading of new beacon list (server version: " + serverBeaconListVersion + ", local available version: " + localBeaconListVersion + ")");
		requestBeaconList();
		// Removing first keeps one pending re-check. It repeats every two minutes until the
		// versions match or the setting is off.
		mainThreadHandler.removeCallbacks(requestListTimeout);
		mainThreadHandler.postDelayed(requestListTimeout, REQUEST_TIMEOUT_MS);
	}

	private void requestBeaconList() {
		final MobiService mobiService = NReceiver.getMobiService();
		if (mobiService == null) {
			L.w("Not requesting beacon_list: No MobiService");
			return;
		}
		final ConnectionManager connectionManager = mobiService.getConnectionManager();
		if (connectionManager == null) {
			L.w("Not requesting beacon_list: No ConnectionManager");
			return;
		}
		// The server version is sent, not the local one.
		connectionManager.requestKnownBeacons(getLatestServerBeaconListVersion());
	}

	private final Runnable requestListTimeout = () -> {
		L.i("BeaconList loading: Running timeout check");
		refreshListIfNecessary();
	};


	/**
	 * An empty parse is still stored with its version, so the version check stops further requests
	 * for that version.
	 */
	public void onNewBeaconListReceived(String value, String lastModified) {
		final List<BeaconListParsing.KnownBeacon> parsedBeaconList = BeaconListParsing.parse(value);
		if (parsedBeaconList.isEmpty()) {
			L.w("Could not read any known beacons from " + value);
		} else {
			L.i("Received known beacons list with " + parsedBeaconList.size() + " entries");
		}

		storeBeaconListXml(value, lastModified);

		// Sorted after storing, so the saved XML keeps the server's order; MACs compare as
		// strings.
		Collections.sort(parsedBeaconList, (b1, b2) -> b1.mac.compareTo(b2.mac));

		L.i("Parsed known beacon list with " + parsedBeaconList.size() + " entries.");
		// Parsing and storing happen on the calling thread; only the swap runs on the main thread.
		mainThreadHandler.post(() -> {
			knownBeacons = parsedBeaconList;
		});
	}

	private String getLatestServerBeaconListVersion() {
		return NApplication.getApplicationSharedPreferences().getString("beaconListLastModified", "");
	}

	private String getLatestLocalBeaconListVersion() {
		return beaconListSharedPreferences.getString("beaconListLastModified", "not_loaded");
	}


	private void storeBeaconListXml(String value, String lastModified) {
		final SharedPreferences.Editor edit = beaconListSharedPreferences.edit();
		edit.putString("beaconListLastModified", lastModified);
		edit.putString(STORAGE_KEY_BEACON_LIST, value);
		edit.apply();
	}

}
