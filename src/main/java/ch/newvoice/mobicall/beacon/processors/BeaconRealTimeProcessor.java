/*
 * Passes each batch through unchanged, returning the same list instance it receives and keeping no
 * history.
 */
package ch.newvoice.mobicall.beacon.processors;

import at.newvoice.mobicall.beacon.format.NVBeacon;

import java.util.ArrayList;

public class BeaconRealTimeProcessor implements BeaconProcessor {
    @Override
    public ArrayList<NVBeacon> processBeaconList(ArrayList<NVBeacon> input) {
        return input;
    }
}
