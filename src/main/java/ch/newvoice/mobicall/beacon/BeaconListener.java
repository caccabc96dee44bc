/*
 * Callback for an updated list of detected beacons, which also inherits StepCounter's
 * walking-status callback.
 */
package ch.newvoice.mobicall.beacon;

import at.newvoice.mobicall.beacon.format.NVBeacon;

import ch.newvoice.mobicall.util.StepCounter;

import java.util.ArrayList;

public interface BeaconListener extends StepCounter.IWalkingStatusListener {
    void onBeaconInformationChanged(ArrayList<NVBeacon> beacons);
}
