/*
 * Saves and loads the scanner's beacon map under one SharedPreferences key as a JSON array whose
 * elements are each beacon's own JSON string. A missing key loads as an empty list, and each store
 * replaces the whole saved value.
 */
package ch.newvoice.mobicall.beacon.androidApi;

import android.content.SharedPreferences;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.beacon.Beacon;

import ch.newvoice.mobicall.log.L;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class for storing Beacon Scan History
 */
public class BeaconScanHistoryStorage {
    private static final String STORAGE_KEY = "beacon_scan_history";

    /**
     * No instances; all access is static.
     */
    private BeaconScanHistoryStorage() {
    }

    static List<Beacon> loadStoredBeaconScanHistory() throws JSONException {
        SharedPreferences prefs = NApplication.getApplicationSharedPreferences();
        String defValue = "[]";

        String rawJSON = prefs.getString(STORAGE_KEY, defValue);
        List<Beacon> list = new ArrayList<>();

        // Malformed stored text throws JSONException here, and the caller then loads nothing.
        JSONArray jsonArray = new JSONArray(rawJSON);
        for (int i = 0; i < jsonArray.length(); i++) {
            String rawBeaconJson = jsonArray.getString(i);
            // Entries for which fromJsonString returns null are skipped.
            Beacon beacon = Beacon.fromJsonString(rawBeaconJson);
            if (beacon != null) {
                list.add(beacon);
            }
        }
        return list;
    }

    static void storeBeaconScanHistory(Collection<Beacon> beacons) {
        JSONArray array = new JSONArray();
        for (Beacon beacon : beacons) {
            try {
                // A beacon that fails to serialize is logged and left out; the rest are still
                // saved.
                array.put(beacon.toJsonString());
            } catch (JSONException e) {
                L.e("Could not write beacon to storage: "+e);
                L.e("Beacon: "+beacon);
            }
        }
        String rawJsonString = array.toString();

        SharedPreferences prefs = NApplication.getApplicationSharedPreferences();
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString(STORAGE_KEY, rawJsonString).apply();
    }
}
