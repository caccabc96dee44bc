/*
 * Declares how beacon scan entries are fed in and how the current snapshot and the recorded
 * results are read back.
 */
package com.brinovo.android.backspin.scan.listener;

import com.brinovo.android.backspin.scan.model.BeaconScanEntry;
import com.brinovo.android.backspin.scan.model.ScanResults;
import com.brinovo.android.backspin.scan.model.ScanSnapshot;

import java.util.List;

public interface ScanEntryFaker {
    void inject(List<BeaconScanEntry> entries);

    ScanSnapshot getCurrentSnapshot();

    /**
     * ScanResults keeps its snapshots in a map sorted by timestamp.
     */
    ScanResults getScanSnapshots();
}
