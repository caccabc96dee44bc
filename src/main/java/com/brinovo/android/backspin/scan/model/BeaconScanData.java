package com.brinovo.android.backspin.scan.model;

import com.brinovo.android.backspin.common.model.Beacon;
import com.brinovo.android.backspin.common.utils.DateUtil;

import distance.DistanceCalculator;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * A class to collect and calculate RSSI for the given beacon. The class keeps a history of past RSSI values to provide
 * statistical data corrected for spikes and illegal values.
 */
public class BeaconScanData {

    /**
     * Hard cap on stored entries. It is applied in addNewScanEntry independently of
     * mBeaconRssiHistorySize, which only limits how many entries the estimates use.
     */
    private static final int DEFAULT_SCAN_HISTORY_SIZE = 60;

    private int mBeaconRssiHistorySize;
    private int mBeaconTimeoutMillis;
    private boolean mUseWeightedAverageRssi;
    private Beacon mBeacon;
    private List<BeaconScanEntry> mScanHistory;

    /**
     * Default constructor.
     *
     * @param beacon                the reference
     * @param useWeightedAverageRssi flag, if the weighted average should be used
     * @param beaconRssiHistorySize  the size for the history to be used for the calculations
     * @param beaconTimeoutMillis    time after which the scan data should be considered no longer valid
     */
    public BeaconScanData(Beacon beacon, boolean useWeightedAverageRssi, int beaconRssiHistorySize, int beaconTimeoutMillis) {

        mBeacon = beacon;
        mScanHistory = new LinkedList<>();
        mUseWeightedAverageRssi = useWeightedAverageRssi;
        mBeaconRssiHistorySize = beaconRssiHistorySize;
        mBeaconTimeoutMillis = beaconTimeoutMillis;
    }

    /**
     * Calculates the average RSSI of the given list.
     *
     * @param entries the current scan entries
     * @return the average RSSI
     */
    private synchronized int calculateAverageRssi(List<BeaconScanEntry> entries) {
        // Only reached with two or more entries. Example: -60 and -63 give -61.5, which Math.round
        // turns into -61.
        float avgSum = 0;
        float avgCount = 0;
        for (BeaconScanEntry entry : entries) {
            avgSum += entry.getRssi();
            avgCount++;
        }

        return Math.round(avgSum / avgCount);
    }

    /**
     * Calculates the estimated RSSI based on the given entries.
     *
     * @param entries the current scan entries
     * @return the estimated RSSI
     */
    private synchronized int calculateEstimatedRssi(List<BeaconScanEntry> entries) {
        int avg = calculateAverageRssi(entries);

        double rssiVarianceSquareSum = 0.0;
        for (BeaconScanEntry entry : entries) {
            rssiVarianceSquareSum += Math.pow(entry.getRssi() - avg, 2);
        }
        // Population variance: the sum is divided by the entry count, not by the count minus one.
        double rssiVarianceSquared = rssiVarianceSquareSum / entries.size();

        // Scales the mean by |avg| / sqrt(avg² + variance), so a wider spread moves the estimate
        // toward zero, and the result is never positive. Example: -60, -62 and -64 give avg -62
        // and variance 8/3, so the estimate is -61.98, rounded to -62.
        return (int) Math.round(-Math.sqrt((Math.pow(avg, 4)) / (Math.pow(avg, 2) + rssiVarianceSquared)));
    }

    /**
     * Calculates the weighted average RSSI based on the given timestamp and list. Entries that were made longer ago will
     * weight less then more recent entries.
     *
     * @param timestamp point in time to use as the reference moment
     * @param entries   the current scan entries
     * @return the weighted average RSSI
     */
    private synchronized int calculateWeightedAverageRssi(long timestamp, List<BeaconScanEntry> entries) {
        double sum = 0.0D;
        double sumWeight = 0.0D;

        for (BeaconScanEntry entry : entries) {
            // The age is truncated to whole seconds, so entries within the same second weigh the
            // same.
            long timeSpan = DateUtil.getTimeSpanBetweenTimestamps(timestamp, entry.getTimestamp()) / 1000L;
            double weight = weightForIndex((double) timeSpan);
            sumWeight += weight;
            sum += entry.getRssi() * weight;
        }

        // Example: -60 at age 0 (weight 1) and -70 at age 2 (weight 0.444) give -91.11 / 1.444 =
        // -63.1, returned as -63.
        return (int) Math.round(sum / sumWeight);
    }

    /**
     * Returns the latest RSSI or null if there is no scan history.
     *
     * @return the latest RSSI or null
     */
    private synchronized Integer getLatestRssi() {

        if (mScanHistory.size() == 0) {
            return null;
        }

        // The last element is the most recently added entry, because addNewScanEntry appends at
        // the end.
        return mScanHistory.get(mScanHistory.size() - 1).getRssi();
    }

    /**
     * Returns the RSSI estimation based on count of entries and current settings.
     *
     * @param timestamp point in time to use as the reference moment
     * @return the estimated RSSI or null
     */
    private synchronized Integer getRssiEstimation(long timestamp) {
        List<BeaconScanEntry> validEntries = getValidScanEntries(timestamp);

        // If valid entry list is empty, we cannot use this value
        if (validEntries.size() == 0) {
            return null;

            // If single entry use that one
        } else if (validEntries.size() == 1) {
            return validEntries.get(0).getRssi();

            //Two entries means we simply return the average
        } else if (validEntries.size() == 2) {
            return calculateAverageRssi(validEntries);
        }

        // ELSE we will have to make some calculations.
        return mUseWeightedAverageRssi ? calculateWeightedAverageRssi(timestamp, validEntries) : calculateEstimatedRssi(validEntries);
    }

    /**
     * Returns the timestamp of the latest entry.
     *
     * @return the timestamp of the latest entry
     * @see java.lang.System#currentTimeMillis()
     */
    private synchronized long getTimestampOfLatestEntry() {
        // Throws on an empty history, so callers check the size first.
        return mScanHistory.get(mScanHistory.size() - 1).getTimestamp();
    }

    /**
     * Returns the transmission power of this beacon, falling back to the latest scan entry.
     *
     * @return the transmission power of this beacon
     */
    private synchronized Integer getTxPower() {
        // If there is no tx power set on the beacon, use the scan history
        if ((mBeacon.getTxPower() == null || mBeacon.getTxPower() == 0) && mScanHistory.size() > 0) {

            // Return a transmission power from the scan history
            return mScanHistory.get(mScanHistory.size() - 1).getTxPower();
        }

        // Reached when the beacon has a non-zero power or the history is empty; in the latter case
        // null or 0 is returned.
        return mBeacon.getTxPower();
    }

    /**
     * Returns the most valid scans for a given timestamp. The method will filter out all entries that are older then the
     * timeout value.
     *
     * @param timestamp point in time to use as the reference moment
     * @return the most valid scan entries
     */
    private synchronized List<BeaconScanEntry> getValidScanEntries(long timestamp) {

        int historySize = mBeaconRssiHistorySize;
        List<BeaconScanEntry> validEntries = new LinkedList<>();

        // Walks from the newest entry back, so the result is ordered newest first and the history
        // limit keeps the most recent entries.
        ListIterator<BeaconScanEntry> iterator = mScanHistory.listIterator(mScanHistory.size());
        while (iterator.hasPrevious()) {

            BeaconScanEntry entry = iterator.previous();

            // Check the date for validity
            if (timestamp - entry.getTimestamp() >= mBeaconTimeoutMillis) {
                // An age equal to the timeout already counts as expired, matching the strict check
                // in isValid.
                continue;
            }

            validEntries.add(entry);

            // Check for the history maximum
            if (validEntries.size() == historySize) {
                // A history size of zero or less never matches here, so then every unexpired entry
                // is returned.
                break;
            }
        }

        return validEntries;
    }

    /**
     * Returns the weight of the given age based on an exponential function.
     *
     * @param entryAge the age to calculate the weight
     * @return the weight
     */
    private double weightForIndex(Double entryAge) {
        // Age 0 weighs 1, age 1 weighs 0.667 and age 2 weighs 0.444; each further second divides
        // the weight by 1.5.
        return 1.0D / Math.pow(1.5D, entryAge);
    }

    /**
     * Adds a new scan update to the history.
     *
     * @param scanEntry the new raw scan result
     */
    public synchronized void addNewScanEntry(BeaconScanEntry scanEntry) {

        // Drops the oldest entries from the head so that at most 60 remain after the append.
        while (mScanHistory.size() >= DEFAULT_SCAN_HISTORY_SIZE) {
            mScanHistory.remove(0);
        }

        // Add new value at the end
        mScanHistory.add(scanEntry);
    }

    /**
     * Returns the beacon for this scan data.
     *
     * @return the beacon reference
     */
    public Beacon getBeacon() {
        return mBeacon;
    }

    /**
     * Returns true if this scan data is valid and false otherwise.
     *
     * @param timestamp point in time to use as the reference moment
     * @return true if this scan data is valid and false otherwise.
     */
    public synchronized boolean isValid(long timestamp) {

        if (mScanHistory.size() <= 0) {
            return false;
        }

        // Only the newest entry is checked, with a strict comparison, so an entry exactly timeout
        // old makes the data invalid.
        return (timestamp - getTimestampOfLatestEntry()) < mBeaconTimeoutMillis;
    }

    /**
     * Returns the distance and result representation of this data.
     *
     * @param timestamp point in time to use as the reference moment
     * @return the result or null if there is no scan history
     */
    public synchronized BeaconScanResult toResult(long timestamp) {

        // Guards getTimestampOfLatestEntry, which needs at least one entry. If entries exist but
        // all have expired, the estimate is null and Integer.MIN_VALUE is passed as the RSSI and
        // to the distance calculation instead.
        if (mScanHistory.size() == 0) {
            return null;
        }

        // Estimate the RSSI
        Integer estimatedRssi = getRssiEstimation(timestamp);

        // Get latest RSSI
        Integer latestRssi = getLatestRssi();

        // Create the result
        return new BeaconScanResult(mBeacon, getTimestampOfLatestEntry(), latestRssi == null ? Integer.MIN_VALUE :
                latestRssi, estimatedRssi == null ? Integer.MIN_VALUE : estimatedRssi, getTxPower(), DistanceCalculator
                .calculateDistance(getTxPower(), estimatedRssi == null ? Integer.MIN_VALUE : estimatedRssi), getValidScanEntries
                (timestamp).size());
    }
}
