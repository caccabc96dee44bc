package com.brinovo.android.backspin.scan.model;

import com.brinovo.android.backspin.common.model.Beacon;

import java.util.Comparator;

/**
 * Representation of a Beacon in range.
 */
public class BeaconScanResult {

    /**
     * Sorts the strongest (least negative) estimate first, so results carrying the
     * Integer.MIN_VALUE placeholder sort last.
     */
    public static final Comparator<BeaconScanResult> ESTIMATED_RSSI_COMPARATOR_DESCENDING = new Comparator<BeaconScanResult>() {

        @Override
        public int compare(BeaconScanResult lhs, BeaconScanResult rhs) {
            int lhsRssi = lhs.getEstimatedRssi();
            int rhsRssi = rhs.getEstimatedRssi();

            // Explicit comparisons rather than subtraction, which would overflow when one side is
            // Integer.MIN_VALUE.
            return lhsRssi > rhsRssi ? -1 : (rhsRssi > lhsRssi ? 1 : 0);
        }
    };

    private Beacon mBeacon;
    private int mLatestRssi;
    private int mEstimatedRssi;
    private long mTimestamp;
    private int mTxPower;
    private double mDistance;
    private int mValidEntryCount;

    /**
     * Default constructor.
     *
     * @param beacon          the beacon for this object
     * @param timestamp       the last timestamp in the scan history
     * @param latestRssi      the most recent RSSI value
     * @param estimatedRssi   the estimated RSSI for the last timestamp
     * @param txPower         the beacon transmission power
     * @param distance        the distance to the beacon
     * @param validEntryCount the count of the scan history entries at the moment of instantiation
     */
    public BeaconScanResult(Beacon beacon, long timestamp, int latestRssi, int estimatedRssi, int txPower, double
            distance, int validEntryCount) {
        mBeacon = beacon;
        mTimestamp = timestamp;
        mLatestRssi = latestRssi;
        mEstimatedRssi = estimatedRssi;
        mTxPower = txPower;
        mDistance = distance;
        mValidEntryCount = validEntryCount;
    }

    /**
     * Returns the beacon reference.
     *
     * @return the beacon reference
     */
    public Beacon getBeacon() {
        return mBeacon;
    }

    /**
     * Returns the distance.
     *
     * @return the distance
     */
    public double getDistance() {
        return mDistance;
    }

    /**
     * Returns the currently estimated RSSI at the timestamp of the scan result.
     *
     * @return the currently estimated RSSI at the timestamp of the scan result
     * @see #getTimestamp()
     */
    public int getEstimatedRssi() {
        return mEstimatedRssi;
    }

    /**
     * Returns the last RSSI sample.
     *
     * @return the last RSSI sample
     */
    public int getLatestRssi() {
        return mLatestRssi;
    }

    /**
     * Returns the last timestamp.
     *
     * @return the last timestamp
     * @see java.lang.System#currentTimeMillis()
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * Returns the beacon transmission power.
     *
     * @return the beacon transmission power.
     */
    public int getTxPower() {
        return mTxPower;
    }

    /**
     * Returns the count of the valid scan history entries.
     *
     * @return the count
     */
    public int getValidEntryCount() {
        return mValidEntryCount;
    }

    /**
     * Converts the result to an object that can be serialized.
     *
     * @return the beacon scan entry
     */
    public BeaconScanEntry toEntry() {
        // A result keeps no manufacturer, name or address, so 0 and empty strings fill them. The
        // empty strings also keep equals and hashCode from throwing. The latest RSSI is stored,
        // not the estimate.
        return new BeaconScanEntry(0, "", "", mTxPower, mLatestRssi, mTimestamp, mBeacon.getUuid(), mBeacon.getMajor(),
                mBeacon.getMinor());
    }

    @Override
    public String toString() {
        return String.format("%s; rssi: %s/%s", mBeacon.getBeaconIdentifier(), getLatestRssi(), getEstimatedRssi());
    }
}
