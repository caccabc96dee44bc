/*
 * Holds one beacon measurement: the time it was taken, the beacons seen and a position label, each
 * read back through a getter.
 */
package ch.newvoice.mobicall.beacon;

import at.newvoice.mobicall.beacon.Beacon;

import java.util.ArrayList;

public class BeaconMeasureHistoryModel {
    private final long timestamp;
    private final ArrayList<Beacon> beacons;
    private final String measurementPosition;

    public BeaconMeasureHistoryModel(long timestamp, ArrayList<Beacon> beacons, String measurementPosition) {
        this.timestamp = timestamp;
        // The list reference is stored as given and not copied, so later changes by the caller
        // show through getBeacons().
        this.beacons = beacons;
        this.measurementPosition = measurementPosition;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ArrayList<Beacon> getBeacons() {
        return beacons;
    }

    public String getMeasurementPosition() {
        return measurementPosition;
    }
}
