/*
 * Switches the Backspin SDK's position calculation between a tuned set of values and the settings
 * the SDK had before. The first call of apply, whichever flag it gets, copies the SDK's current
 * values into the static default fields, and later calls reuse that copy. The optimized branch
 * then overwrites the SDK settings with fixed values. The restore branch writes the copied values
 * back. All state here is static, so it is shared by every caller in the process.
 */
package ch.newvoice.mobicall.beacon.brinovo;

import ch.newvoice.mobicall.log.L;

import com.brinovo.android.backspin.api.BackspinSdk;
import com.brinovo.android.backspin.position.calculation.adaptive.ConfigRange;

class BrinovoConfig {
    /**
     * The 1.5 initializer is replaced by the SDK's value during the first apply call, before
     * either branch reads it.
     */
    static double defaultDistanceFilterMetersPerSecond = 1.5;

    /**
     * Also serves as the marker that the defaults were captured: while it is null, apply takes a
     * fresh snapshot.
     */
    static ConfigRange defaultRssiHistoryConfigRange;
    static ConfigRange defaultPositionHistoryConfigRange;
    static ConfigRange defaultAdaptiveCalcBeaconTimeoutConfigRange;
    static boolean defaultUseSensibleRssiFilter;
    static double defaultSensibleRssiThresholdFactor;
    static int defaultPositionAveragingHistorySize;
    static boolean defaultUsePositionAveraging;
    static boolean defaultUseDistanceFilter;

    /**
     * @param useOptimized if true, the optimized position calculation configuration is applied,
     *                     otherwise the saved default configuration is restored.
     */
    public static void apply(boolean useOptimized) {
        L.i("Use Optimized Brinovo configuration is set to: "+useOptimized);

        // The snapshot must run before the branches below, because the optimized branch overwrites
        // these same SDK settings.
        if (defaultRssiHistoryConfigRange == null) { // only save default configs once
            defaultUseSensibleRssiFilter = BackspinSdk.Position.getConfig().isUsingSensibleRssiFilter();
            defaultSensibleRssiThresholdFactor = BackspinSdk.Position.getConfig().getSensibleRssiThresholdFactor();

            defaultPositionAveragingHistorySize = BackspinSdk.Position.getConfig().getPositionAveragingHistorySize();
            defaultDistanceFilterMetersPerSecond = BackspinSdk.Position.getConfig().getDistanceFilterMetersPerSecond();
            defaultUsePositionAveraging = BackspinSdk.Position.getConfig().isUsingPositionAveraging();
            defaultUseDistanceFilter = BackspinSdk.Position.getConfig().isUsingDistanceFilter();

            defaultRssiHistoryConfigRange = BackspinSdk.Position.getConfig().getAdaptiveCalculationRssiHistorySize();
            defaultPositionHistoryConfigRange = BackspinSdk.Position.getConfig().getAdaptiveCalculationPositionHistorySize();
            defaultAdaptiveCalcBeaconTimeoutConfigRange = BackspinSdk.Position.getConfig().getAdaptiveCalculationBeaconTimeout();
        }

        if (useOptimized) {
            // calculation history
            ConfigRange backspinDefaultRssiHistoryConfigRange = BackspinSdk.Position.getConfig().getAdaptiveCalculationRssiHistorySize();
            // These ranges are read from the live config, so on a repeated optimized call they are
            // the ranges set last time. Only their active min and max are reused, and those were
            // copied unchanged.
            ConfigRange backspinDefaultPositionHistoryConfigRange = BackspinSdk.Position.getConfig().getAdaptiveCalculationPositionHistorySize();
            ConfigRange backspinDefaultAdaptiveCalcBeaconTimeoutConfigRange = BackspinSdk.Position.getConfig().getAdaptiveCalculationBeaconTimeout();

            // Both history ranges keep the SDK's active min and max but take 1 and 4 as their
            // first two bounds.
            ConfigRange rssiHistoryConfigRange = new ConfigRange(
                    1d,
                    4d,
                    backspinDefaultRssiHistoryConfigRange.getActiveMinRange(),
                    backspinDefaultRssiHistoryConfigRange.getActiveMaxRange()
            );

            ConfigRange posHistoryConfigRange = new ConfigRange(
                    1d,
                    4d,
                    backspinDefaultPositionHistoryConfigRange.getActiveMinRange(),
                    backspinDefaultPositionHistoryConfigRange.getActiveMaxRange()
            );

            // The beacon timeout keeps the SDK's high range and active bounds and only sets its
            // first bound to 1.
            ConfigRange beaconPositionExpiryTimeConfig = new ConfigRange(
                    1d,
                    backspinDefaultAdaptiveCalcBeaconTimeoutConfigRange.getHighRange(),
                    backspinDefaultAdaptiveCalcBeaconTimeoutConfigRange.getActiveMinRange(),
                    backspinDefaultAdaptiveCalcBeaconTimeoutConfigRange.getActiveMaxRange()
            );

            // Adaptive calculation is switched on in both branches, and its earlier value is not
            // part of the snapshot, so restoring leaves it on.
            BackspinSdk.Position.getConfig().setUseAdaptiveCalculation(true);
            // Optimized values: sensible RSSI filter on with factor 1.1, averaging history 2 with
            // averaging itself off, and a distance filter of 5 m/s.
            BackspinSdk.Position.getConfig()
                    // use more sensitive beacon position calculation
                    .setUseSensibleRssiFilter(true)
                    .setSensibleRssiThresholdFactor(1.1)
                    .setAdaptiveCalculationRssiHistorySize(rssiHistoryConfigRange)
                    .setAdaptiveCalculationPositionHistorySize(posHistoryConfigRange)
                    .setAdaptiveCalculationBeaconTimeout(beaconPositionExpiryTimeConfig)
                    .setPositionAveragingHistorySize(2)
                    .setUsePositionAveraging(false)
                    .setDistanceFilterMetersPerSecond(5.0)
                    .setUseDistanceFilter(true);
        }
        else {
            BackspinSdk.Position.getConfig().setUseAdaptiveCalculation(true);
            // Writes back each captured value, including the three ConfigRange objects the SDK
            // returned at snapshot time.
            BackspinSdk.Position.getConfig()
                    .setUseSensibleRssiFilter(defaultUseSensibleRssiFilter)
                    .setSensibleRssiThresholdFactor(defaultSensibleRssiThresholdFactor)
                    .setAdaptiveCalculationRssiHistorySize(defaultRssiHistoryConfigRange)
                    .setAdaptiveCalculationPositionHistorySize(defaultPositionHistoryConfigRange)
                    .setAdaptiveCalculationBeaconTimeout(defaultAdaptiveCalcBeaconTimeoutConfigRange)
                    .setPositionAveragingHistorySize(defaultPositionAveragingHistorySize)
                    .setUsePositionAveraging(defaultUsePositionAveraging)
                    .setDistanceFilterMetersPerSecond(defaultDistanceFilterMetersPerSecond)
                    .setUseDistanceFilter(defaultUseDistanceFilter);
        }
    }
}
