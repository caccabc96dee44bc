package com.brinovo.android.backspin.api.position;

import com.brinovo.android.backspin.common.config.PositioningConfig;
import com.brinovo.android.backspin.position.calculation.adaptive.ConfigRange;

/**
 * Thin wrapper over a shared PositioningConfig. Every getter reads the current entry and every
 * setter writes straight into it, so changes are visible to all holders of the same config.
 * Setters return this for chaining, except setUseAdaptiveCalculation and setUseBarrierCheck, which
 * return void.
 */
public class PositionConfig {

    private PositioningConfig config;

    /**
     * For internal usage only
     *
     * @param config positioning config
     */
    public PositionConfig(PositioningConfig config) {
        // Only the reference is stored, so this wrapper and the caller mutate the same object. The
        // constructor does not check for null; a null config fails on the first getter or setter
        // call instead.
        this.config = config;
    }

    /**
     * Returns the adaptive beacon timeout min and max range
     *
     * @return the adaptive beacon timeout min and max range
     */
    public ConfigRange getAdaptiveCalculationBeaconTimeout() {
        // Builds a new ConfigRange on every call, so changing the returned object does not write
        // back. Pass it to the matching setter instead. The argument order (min, max, range start,
        // range stop) must match the getters that the setter reads.
        return new ConfigRange(config.getBeaconTimeout().getAdaptiveMin(), config.getBeaconTimeout().getAdaptiveMax(),
                               config.getBeaconTimeout().getAdaptiveRangeStart(),
                               config.getBeaconTimeout().getAdaptiveRangeStop());
    }

    /**
     * Returns the position history size min and max range
     *
     * @return size min and max range (inclusive)
     */
    public ConfigRange getAdaptiveCalculationPositionHistorySize() {
        // Uses the same config entry as getPositionAveragingHistorySize. This reads the adaptive
        // bounds of that entry, and that method reads its plain value.
        return new ConfigRange(config.getPositionEvolvingWeightedAverageHistorySize().getAdaptiveMin(),
                               config.getPositionEvolvingWeightedAverageHistorySize().getAdaptiveMax(),
                               config.getPositionEvolvingWeightedAverageHistorySize().getAdaptiveRangeStart(),
                               config.getPositionEvolvingWeightedAverageHistorySize().getAdaptiveRangeStop());
    }

    /**
     * Returns the position publish interval min and max range
     *
     * @return publish interval min and max range (inclusive)
     */
    public ConfigRange getAdaptiveCalculationPublishInterval() {
        // Uses the same entry as getPositionPublishInterval, so the bounds and the plain interval
        // live side by side.
        return new ConfigRange(config.getPositionPublishInterval().getAdaptiveMin(),
                               config.getPositionPublishInterval().getAdaptiveMax(),
                               config.getPositionPublishInterval().getAdaptiveRangeStart(),
                               config.getPositionPublishInterval().getAdaptiveRangeStop());
    }

    /**
     * Returns the beacon rssi history size min and max range
     *
     * @return size min and max range (inclusive)
     */
    public ConfigRange getAdaptiveCalculationRssiHistorySize() {
        // Uses the same entry that ScanConfig.getRssiEstimationHistorySize reads as a plain value.
        return new ConfigRange(config.getBeaconRssiHistorySize().getAdaptiveMin(),
                               config.getBeaconRssiHistorySize().getAdaptiveMax(),
                               config.getBeaconRssiHistorySize().getAdaptiveRangeStart(),
                               config.getBeaconRssiHistorySize().getAdaptiveRangeStop());
    }

    /**
     * Returns the min / max radius range
     *
     * @return min / max radius range in meters
     */
    public ConfigRange getAdaptiveCalculationSmartLocationUpdateRadius() {
        return new ConfigRange(config.getSmartPositionRadius().getAdaptiveMin(),
                               config.getSmartPositionRadius().getAdaptiveMax(),
                               config.getSmartPositionRadius().getAdaptiveRangeStart(),
                               config.getSmartPositionRadius().getAdaptiveRangeStop());
    }

    /**
     * Returns the distance filter distance threshold
     * {@see setDistanceFilterMetersPerSecond}
     *
     * @return the distance filter distance threshold
     */
    public double getDistanceFilterMetersPerSecond() {
        // Reads the same entry as getSensibleBeaconFilterDistance, so both getters always return
        // the same number.
        return config.getSensibleMovementFilterDistance().getValue();
    }

    /**
     * Returns the number of beacons to be used to calculate the position
     * {@see setNumberOfBestBeacons}
     *
     * @return beacons to be used to calculate the position
     */
    public int getNumberOfBestBeacons() {
        return config.getStrongestBeaconCount().getValue();
    }

    /**
     * Returns average size
     *
     * @return average size
     */
    public int getPositionAveragingHistorySize() {
        return config.getPositionEvolvingWeightedAverageHistorySize().getValue();
    }

    /**
     * Returns the interval in seconds between broadcasts
     *
     * @return the interval in seconds between broadcasts
     */
    @Deprecated
    public int getPositionPublishInterval() {
        // Deprecated, but it still returns the live value, and setPositionPublishInterval still
        // writes it.
        return config.getPositionPublishInterval().getValue();
    }

    /**
     * Use getPositionCalculationInterval
     *
     * @return always 0
     */
    @Deprecated
    public int getPositionUpdateInterval() {
        // Always 0, because getPositionCalculationInterval is a fixed 0.
        return getPositionCalculationInterval();
    }

    /**
     * Returns the distance in meters
     *
     * @return the distance in meters
     */
    public double getSensibleBeaconFilterDistance() {
        // Same entry as getDistanceFilterMetersPerSecond.
        return config.getSensibleMovementFilterDistance().getValue();
    }

    /**
     * Returns the rssi threshold factor
     *
     * @return the rssi threshold factor
     */
    public double getSensibleRssiThresholdFactor() {
        return config.getSensibleRssiFilterFactor().getValue();
    }

    /**
     * Returns if path snapping is enabled
     *
     * @return true if path snapping is enabled, false otherwise
     */
    public boolean isPathSnappingEnabled() {
        return config.getPathSnappingEnabled().getValue();
    }

    /**
     * Checks if the use of beacons from neighbor levels is enabled
     *
     * @return true if the use of beacons from neighbor levels is enabled
     */
    public boolean isUseBeaconsFromAllLevels() {
        return config.getBeaconsFromAllLevelsEnabled().getValue();
    }

    /**
     * Checks if score level detection is enabled
     *
     * @return true if score level detection is enabled
     */
    public boolean isUseScoreSelmeTia() {
        return config.getScoreBasedSelmeTiaEnabled().getValue();
    }

    /**
     * Returns if adaptive calculation is enabled
     *
     * @return true if adaptive calculation is enabled, false otherwise
     */
    public boolean isUsingAdaptiveCalculation() {
        return config.getAdaptivePositioningEnabled().getValue();
    }

    /**
     * Checks if an additional check is done for reachable beacons
     *
     * @return true if reachable beacons are being checked
     */
    public boolean isUsingBarrierCheck() {
        return config.getStrengthBasedBarrierPenetrationEnabled().getValue();
    }

    /**
     * Returns if distance filter is enabled
     *
     * @return true if distance filter is enabled, false otherwise
     */
    public boolean isUsingDistanceFilter() {
        return config.getSensibleMovementFilterEnabled().getValue();
    }

    /**
     * Use isUsingPositionAveraging()
     *
     * @return true if kalman filter is enabled, false otherwise
     */
    @Deprecated
    public boolean isUsingKalmanFilter() {
        // The Kalman flag is its own entry. Enabling position averaging does not change it, and it
        // does not change position averaging.
        return config.getPositionKalmanFilterEnabled().getValue();
    }

    /**
     * Returns if position averaging is enabled
     *
     * @return true if position averaging is enabled, false otherwise
     */
    public boolean isUsingPositionAveraging() {
        return config.getPositionEvolvingWeightedAverageEnabled().getValue();
    }

    /**
     * Returns if rssi filter is enabled
     *
     * @return true if rssi filter is enabled, false otherwise
     */
    public boolean isUsingSensibleRssiFilter() {
        return config.getSensibleRssiFilterEnabled().getValue();
    }

    /**
     * Sets the beacon timeout min and max range
     *
     * @param range beacon timeout min and max range
     * @return position config object
     */
    public PositionConfig setAdaptiveCalculationBeaconTimeout(ConfigRange range) {
        // The four fields are written one after another with no check that low is at most high or
        // that start and stop lie inside them. A null range throws on range.getLowRange() before
        // the first field is written.
        config.getBeaconTimeout().setAdaptiveMin(range.getLowRange());
        // A reader running between these calls can see the new low bound with the old high bound.
        config.getBeaconTimeout().setAdaptiveMax(range.getHighRange());
        config.getBeaconTimeout().setAdaptiveRangeStart(range.getActiveMinRange());
        config.getBeaconTimeout().setAdaptiveRangeStop(range.getActiveMaxRange());

        return this;
    }

    /**
     * Sets the position history size min and max range
     *
     * @param range size min and max range (inclusive)
     * @return position config object
     */
    public PositionConfig setAdaptiveCalculationPositionHistorySize(ConfigRange range) {
        // Shares its entry with setPositionAveragingHistorySize, which writes the plain value and
        // leaves these bounds untouched.
        config.getPositionEvolvingWeightedAverageHistorySize().setAdaptiveMin(range.getLowRange());
        config.getPositionEvolvingWeightedAverageHistorySize().setAdaptiveMax(range.getHighRange());
        config.getPositionEvolvingWeightedAverageHistorySize()
                .setAdaptiveRangeStart(range.getActiveMinRange());
        config.getPositionEvolvingWeightedAverageHistorySize()
                .setAdaptiveRangeStop(range.getActiveMaxRange());

        return this;
    }

    /**
     * Sets the position publish interval min and max range
     *
     * @param range publish interval min and max range (inclusive)
     * @return position config object
     */
    public PositionConfig setAdaptiveCalculationPublishInterval(ConfigRange range) {
        // Shares its entry with setPositionPublishInterval, which writes the plain value only.
        config.getPositionPublishInterval().setAdaptiveMin(range.getLowRange());
        config.getPositionPublishInterval().setAdaptiveMax(range.getHighRange());
        config.getPositionPublishInterval().setAdaptiveRangeStart(range.getActiveMinRange());
        config.getPositionPublishInterval().setAdaptiveRangeStop(range.getActiveMaxRange());

        return this;
    }

    /**
     * Sets the beacon rssi history size min and max range
     *
     * @param range size min and max range (inclusive)
     * @return position config object
     */
    public PositionConfig setAdaptiveCalculationRssiHistorySize(ConfigRange range) {
        // Shares its entry with ScanConfig.setRssiEstimationHistorySize, which writes the plain
        // value only.
        config.getBeaconRssiHistorySize().setAdaptiveMin(range.getLowRange());
        config.getBeaconRssiHistorySize().setAdaptiveMax(range.getHighRange());
        config.getBeaconRssiHistorySize().setAdaptiveRangeStart(range.getActiveMinRange());
        config.getBeaconRssiHistorySize().setAdaptiveRangeStop(range.getActiveMaxRange());

        return this;
    }

    /**
     * Sets the min / max radius range
     *
     * @param range min / max radius range in meters
     * @return position config object
     */
    public PositionConfig setAdaptiveCalculationSmartLocationUpdateRadius(ConfigRange range) {
        // Same write order as the other range setters, and likewise unvalidated.
        config.getSmartPositionRadius().setAdaptiveMin(range.getLowRange());
        config.getSmartPositionRadius().setAdaptiveMax(range.getHighRange());
        config.getSmartPositionRadius().setAdaptiveRangeStart(range.getActiveMinRange());
        config.getSmartPositionRadius().setAdaptiveRangeStop(range.getActiveMaxRange());

        return this;
    }

    /**
     * Sets distance filter calculated with movement speed and scanning interval
     * Calculated positions out of this distance will not be accepted
     *
     * @param distanceFilterMeters distance in meters
     * @return position config object
     */
    public PositionConfig setDistanceFilterMetersPerSecond(double distanceFilterMeters) {
        // Writes the same entry as setSensibleBeaconFilterDistance, so whichever of the two is
        // called last wins. Despite the name, the value is stored as given, with no per-second
        // conversion.
        config.getSensibleMovementFilterDistance().setValue(distanceFilterMeters);
        return this;
    }

    /**
     * Set fixed number of nearest neighbours to be used
     *
     * @param numberOfBestBeacons beacons to be used
     * @return position config object
     */
    public PositionConfig setNumberOfBestBeacons(int numberOfBestBeacons) {
        // Stored as given; zero and negative counts are not rejected here.
        config.getStrongestBeaconCount().setValue(numberOfBestBeacons);
        return this;
    }

    /**
     * Enable / disable snapping position to path
     *
     * @param pathSnappingEnabled enable path snapping
     * @return position config object
     */
    public PositionConfig setPathSnappingEnabled(boolean pathSnappingEnabled) {
        config.getPathSnappingEnabled().setValue(pathSnappingEnabled);
        return this;
    }

    /**
     * Sets average size
     *
     * @param averagingHistorySize average size
     * @return position config object
     */
    public PositionConfig setPositionAveragingHistorySize(int averagingHistorySize) {
        config.getPositionEvolvingWeightedAverageHistorySize().setValue(averagingHistorySize);
        return this;
    }

    /**
     * Sets the position publish interval in seconds
     *
     * @param publishInterval interval in seconds
     * @return position config object
     */
    public PositionConfig setPositionPublishInterval(int publishInterval) {
        config.getPositionPublishInterval().setValue(publishInterval);
        return this;
    }

    /**
     * Delegates to setPositionCalculationInterval()
     *
     * @param interval no effect
     * @return position config object
     */
    @Deprecated
    public PositionConfig setPositionUpdateInterval(int interval) {
        // Has no effect, because setPositionCalculationInterval only returns this.
        setPositionCalculationInterval(interval);
        return this;
    }

    /**
     * Distance to filter rssi beacons for example if distance is 20 only beacons up to 20 meters will be used
     *
     * @param distance distance in meters
     * @return position config object
     */
    public PositionConfig setSensibleBeaconFilterDistance(double distance) {
        // Same entry as setDistanceFilterMetersPerSecond, so it overwrites that value.
        config.getSensibleMovementFilterDistance().setValue(distance);
        return this;
    }

    /**
     * Sets the rssi threshold factor
     *
     * @param sensibleRssiThresholdFactor the rssi threshold factor
     * @return position config object
     */
    public PositionConfig setSensibleRssiThresholdFactor(double sensibleRssiThresholdFactor) {
        config.getSensibleRssiFilterFactor().setValue(sensibleRssiThresholdFactor);
        return this;
    }

    /**
     * Enable / disable adaptive calculation
     *
     * @param useAdaptiveCalculation enable adaptive calculation
     */
    public void setUseAdaptiveCalculation(boolean useAdaptiveCalculation) {
        // Returns void, so it cannot appear inside a setter chain.
        config.getAdaptivePositioningEnabled().setValue(useAdaptiveCalculation);
    }

    /**
     * Check additionally for reachable beacons
     *
     * @param useBarrierCheck check beacons for reachability based on penetration of barriers
     */
    public void setUseBarrierCheck(boolean useBarrierCheck) {
        // Returns void like setUseAdaptiveCalculation, so it also ends a chain.
        config.getStrengthBasedBarrierPenetrationEnabled().setValue(useBarrierCheck);
    }

    /**
     * Enables use of beacons from neighbor levels
     *
     * @param useBeaconsFromAllLevels true for using beacons from neighbor levels
     * @return position config object
     */
    public PositionConfig setUseBeaconsFromAllLevels(boolean useBeaconsFromAllLevels) {
        config.getBeaconsFromAllLevelsEnabled().setValue(useBeaconsFromAllLevels);
        return this;
    }

    /**
     * Enable / disable distance filter
     *
     * @param useDistanceFilter enable distance filter
     * @return position config object
     */
    public PositionConfig setUseDistanceFilter(boolean useDistanceFilter) {
        config.getSensibleMovementFilterEnabled().setValue(useDistanceFilter);
        return this;
    }

    /**
     * Use setUsePositionAveraging()
     *
     * @param useKalmanFilter enable kalman filter
     * @return position config object
     */
    @Deprecated
    public PositionConfig setUseKalmanFilter(boolean useKalmanFilter) {
        // Writes only the Kalman entry; the averaging flag is set separately through
        // setUsePositionAveraging.
        config.getPositionKalmanFilterEnabled().setValue(useKalmanFilter);
        return this;
    }

    /**
     * Enable / disable position averaging
     *
     * @param usePositionAveraging when set to true position averaging will be used
     * @return position config object
     */
    public PositionConfig setUsePositionAveraging(boolean usePositionAveraging) {
        config.getPositionEvolvingWeightedAverageEnabled().setValue(usePositionAveraging);
        return this;
    }

    /**
     * Enables score based level detection
     *
     * @param useScoreSelmeTia enables score based level detection
     * @return position config object
     */
    public PositionConfig setUseScoreSelmeTia(boolean useScoreSelmeTia) {
        config.getScoreBasedSelmeTiaEnabled().setValue(useScoreSelmeTia);
        return this;
    }

    /**
     * Enable / disable sensible rssi filter
     *
     * @param useRssiFilter enable rssi filter
     * @return position config object
     */
    public PositionConfig setUseSensibleRssiFilter(boolean useRssiFilter) {
        config.getSensibleRssiFilterEnabled().setValue(useRssiFilter);
        return this;
    }

    /**
     * Must not be used anymore
     *
     * @return always 0
     */
    @Deprecated
    public int getCircularLaterationMaxIterations() {
        // The getters from here down read no config and return fixed values, so older callers
        // still compile and get stable results.
        return 0;
    }

    /**
     * Must not be used anymore
     *
     * @return always 0
     */
    @Deprecated
    public int getMovementDetectionDelay() {
        return 0;
    }

    /**
     * Must not be used anymore
     *
     * @return always 0
     */
    @Deprecated
    public int getPositionCalculationInterval() {
        return 0;
    }

    /**
     * Must not be used anymore
     *
     * @return always 0.0
     */
    @Deprecated
    public double getRatioRssiFilterPercentage() {
        return 0.0;
    }

    /**
     * Must not be used anymore
     *
     * @return always 0
     */
    @Deprecated
    public int getRssiThreshold() {
        return 0;
    }

    /**
     * Must not be used anymore
     *
     * @return always false
     */
    @Deprecated
    public boolean isUseRatioRssiFilter() {
        return false;
    }

    /**
     * Must not be used anymore
     *
     * @return always false
     */
    @Deprecated
    public boolean isUsingCircularLateration() {
        return false;
    }

    /**
     * Must not be used anymore
     *
     * @return always true
     */
    @Deprecated
    public boolean isUsingMovementDetection() {
        // Unlike the other fixed getters, this one reports true.
        return true;
    }

    /**
     * Must not be used anymore
     *
     * @return always false
     */
    @Deprecated
    public boolean isUsingSensorFloorDetection() {
        return false;
    }

    /**
     * Must not be used anymore
     *
     * @param circularLaterationMaxIterations no effect
     */
    @Deprecated
    public PositionConfig setCircularLaterationMaxIterations(int circularLaterationMaxIterations) {
        // The setters from here down ignore their argument and only return this, so chains written
        // against the older API still compile.
        return this;
    }

    /**
     * Must not be used anymore
     *
     * @param movementDetectionDelay no effect
     * @return position config object
     */
    @Deprecated
    public PositionConfig setMovementDetectionDelay(int movementDetectionDelay) {
        return this;
    }

    /**
     * Must not be used anymore
     *
     * @param positionCalculationInterval no effect
     * @return position config object
     */
    @Deprecated
    public PositionConfig setPositionCalculationInterval(int positionCalculationInterval) {
        return this;
    }

    /**
     * Must not be used anymore
     *
     * @param ratioRssiFilterPercentage no effect
     * @return position config object
     */
    @Deprecated
    public PositionConfig setRatioRssiFilterPercentage(double ratioRssiFilterPercentage) {
        return this;
    }

    /**
     * Must not be used anymore
     *
     * @param rssiThreshold no effect
     * @return position config object
     */
    @Deprecated
    public PositionConfig setRssiThreshold(int rssiThreshold) {
        return this;
    }

    /**
     * Must not be used anymore
     *
     * @param useCircularLateration no effect
     * @return position config object
     */
    @Deprecated
    public PositionConfig setUseCircularLateration(boolean useCircularLateration) {
        return this;
    }

    /**
     * Must not be used anymore
     *
     * @param useMovementDetection no effect
     * @return position config object
     */
    @Deprecated
    public PositionConfig setUseMovementDetection(boolean useMovementDetection) {
        return this;
    }

    /**
     * Must not be used anymore
     *
     * @param useRatioRssiFilter no effect
     * @return position config object
     */
    @Deprecated
    public PositionConfig setUseRatioRssiFilter(boolean useRatioRssiFilter) {
        return this;
    }

    /**
     * Must not be used anymore
     *
     * @param useSensorFloorDetection no effect
     * @return position config object
     */
    @Deprecated
    public PositionConfig setUseSensorFloorDetection(boolean useSensorFloorDetection) {
        return this;
    }
}
