/*
 * Builds BLE ScanFilters that match the advertised device names in deviceNames. scanFilters
 * delegates to buildScanFilters, so each call returns a new mutable list.
 */
package com.talberel.blutrak.blutraksdk.constants;

import android.bluetooth.le.ScanFilter;

import java.util.ArrayList;
import java.util.List;

public class ScanTargets {

    public static final String[] deviceNames = new String[] {"iTrack", "TrackR"};
    /**
     * Aliases the same array, so writing an element through either name changes both.
     */
    public static final String[] DEVICE_NAMES = deviceNames;

    public static List<ScanFilter> buildScanFilters() {
        List<ScanFilter> scanFilters = new ArrayList<>();

        for (String name : deviceNames) {
            scanFilters.add(new ScanFilter.Builder().setDeviceName(name).build());
            scanFilters.add(new ScanFilter.Builder().setDeviceName(name).build());
        }

        return scanFilters;
    }

    public static List<ScanFilter> scanFilters() {
        return buildScanFilters();
    }
}
