package com.brinovo.android.backspin.scan.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Wraps all data available at a certain point in time for all Beacon data collection purposes.
 */
public class ScanSnapshot {

    @SerializedName("timestamp")
    private double mTimestamp;
    @SerializedName("scanEntries")
    private List<BeaconScanEntry> mScanEntries;
    @SerializedName("floorChanged")
    private boolean mFloorChanged;
    @SerializedName("moving")
    private boolean mMoving;
    @SerializedName("relativeAltitude")
    private double mRelativeAltitude;

    /**
     * Default constructor.
     *
     * @param scanEntries      the scan entries for this moment
     * @param movingProbably   a flag indicating if the device was moving at the snapshot moment
     * @param floorChanged     a flag indicating if the device changed floor
     * @param relativeAltitude the relative altitude of the device at capturing moment
     */
    public ScanSnapshot(List<BeaconScanEntry> scanEntries, boolean movingProbably, boolean floorChanged, float relativeAltitude) {
        // The capture time is taken at construction as milliseconds held in a double, not from the
        // entries' own timestamps.
        mTimestamp = System.currentTimeMillis();
        // The list is kept as passed, so later changes by the caller show up in this snapshot.
        mScanEntries = scanEntries;
        mMoving = movingProbably;
        mFloorChanged = floorChanged;
        // The float altitude is widened to double before it is stored and serialized.
        mRelativeAltitude = relativeAltitude;
    }

    /**
     * Returns the relative altitude.
     *
     * @return the relative altitude
     */
    public double getRelativeAltitude() {
        return mRelativeAltitude;
    }

    /**
     * Returns the scan entries.
     *
     * @return the scan entries
     */
    public List<BeaconScanEntry> getScanEntries() {
        return mScanEntries;
    }

    /**
     * Returns the capture time of this snapshot.
     *
     * @return the capture time of this snapshot
     */
    public double getTimestamp() {
        return mTimestamp;
    }

    /**
     * Returns true if the device changed floor during the snapshot moment.
     *
     * @return true if the device changed floor during the snapshot moment
     */
    public boolean isFloorChanged() {
        return mFloorChanged;
    }

    /**
     * Returns true if the device was moving during the snapshot moment.
     *
     * @return true if the device was moving during the snapshot moment
     */
    public boolean isMoving() {
        return mMoving;
    }
}
