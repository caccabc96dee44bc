/*
 * Listener that takes either a list of scanned Beacon records or one nearest Beacon.
 */
package ch.newvoice.mobicall.interfaces;

import at.newvoice.mobicall.beacon.Beacon;

import java.util.ArrayList;

public interface IBrinovoListener {
    void onNearestBeaconFound(ArrayList<Beacon> scannedBeacons);
    void onNewMeasurement(Beacon nearestBeacon);
}
