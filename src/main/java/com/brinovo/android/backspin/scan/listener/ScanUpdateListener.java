package com.brinovo.android.backspin.scan.listener;

import com.brinovo.android.backspin.scan.model.BeaconScanResult;

import java.util.List;

/**
 * Interface for the preprocessed scans.
 */
public interface ScanUpdateListener {

    /**
     * Triggers when scan results change or has scan results (e.g. valid included in last scan).
     *
     * @param beaconScanResults a list of the currently known through valid scan updates
     */
    void onScanUpdate(final List<BeaconScanResult> beaconScanResults);

}
