package com.brinovo.android.backspin.scan.listener;

import com.brinovo.android.backspin.scan.model.BeaconScanEntry;

import java.util.List;

/**
 * Interface for the raw Bluetooth scans.
 */
public interface RawScanUpdateListener {

    /**
     * Triggered when new Beacon scan is executed.
     * @param entries the scan entries
     */
     void onBeaconScan(final List<BeaconScanEntry> entries);

}
