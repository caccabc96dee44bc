package ch.newvoice.mobicall.interfaces;

import at.newvoice.mobicall.beacon.format.NVBeacon;

import java.util.ArrayList;

/**
 * Used for the transport of beacon data to a listener.
 */
public interface IBrinovoDetermine {
    /**
     * Called when the nearest beacons have been found.
     * @param beacons Beacons with the new values.
     */
    void onNearestBeaconFound(ArrayList<NVBeacon> beacons);

    /**
     * Called with every new measurement.
     * @param nvBeacon the measured beacon
     */
    void onNewMeasurement(NVBeacon nvBeacon);
}
