/*
 * Smooths scans by returning every beacon seen in the last five seconds, not just those in the
 * latest batch. Each call first evicts stale history entries, then merges the new batch and
 * returns a copy of the history.
 */
package ch.newvoice.mobicall.beacon.processors;

import at.newvoice.mobicall.beacon.format.NVBeacon;

import java.util.ArrayList;
import java.util.Iterator;

public class BeaconTimedWindowProcessor implements BeaconProcessor {
    private ArrayList<NVBeacon> mBeaconHistory = new ArrayList<>();
    private static final long EXPIRE_TIME = 5000;

    @Override
    public ArrayList<NVBeacon> processBeaconList(ArrayList<NVBeacon> input) {
        // Eviction runs before merging, so beacons in the current batch are always returned,
        // whatever their discovery time.
        clearOldBeacons();
        mergeList(input);

        ArrayList<NVBeacon> output = new ArrayList<>(mBeaconHistory);
        return output;
    }

    private void clearOldBeacons() {
        long timeNow = System.currentTimeMillis();

        for(Iterator<NVBeacon> it = mBeaconHistory.iterator(); it.hasNext(); ) {
            NVBeacon beacon = it.next();

            long beaconAge = timeNow - beacon.getDiscoveryTime();

            // The age must be strictly over 5000 ms: a beacon found at t=1000 is kept at t=6000
            // and dropped at t=6001.
            if(beaconAge > EXPIRE_TIME) {
                it.remove();
            }
        }
    }

    private void mergeList(ArrayList<NVBeacon> input) {
        for(NVBeacon beacon : input) {
            // Matching uses NVBeacon.equals, and a match keeps its position, so the output is in
            // first-seen order.
            int oldIndex = mBeaconHistory.indexOf(beacon);

            if(oldIndex >= 0) {
                mBeaconHistory.set(oldIndex, beacon);
            } else {
                mBeaconHistory.add(beacon);
            }
        }
    }
}
