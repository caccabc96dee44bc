/*
 * Contract for turning one batch of scanned beacons into the list passed onward.
 */
package ch.newvoice.mobicall.beacon.processors;

import at.newvoice.mobicall.beacon.format.NVBeacon;

import java.util.ArrayList;

public interface BeaconProcessor {
    ArrayList<NVBeacon> processBeaconList(ArrayList<NVBeacon> input);
}
