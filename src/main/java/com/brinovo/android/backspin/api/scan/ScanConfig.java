package com.brinovo.android.backspin.api.scan;

import com.brinovo.android.backspin.common.config.GlobalConfig;
import com.brinovo.android.backspin.common.config.PositioningConfig;

/**
 * Wrapper over the shared GlobalConfig and PositioningConfig. Durations pass through this API in
 * milliseconds but are stored as whole seconds, so sub-second parts are lost on every set.
 */
public class ScanConfig {

    private PositioningConfig positioningConfig;
    private GlobalConfig globalConfig;

    public ScanConfig(GlobalConfig globalConfig, PositioningConfig positioningConfig) {
        this.globalConfig = globalConfig;
        // Both references are stored without copying and without null checks. A null config fails
        // only when a method touching it is called.
        this.positioningConfig = positioningConfig;
    }

    /**
     * Returns the beacon battery scan duration in millis
     * {@see setBeaconBatteryScanDurationMillis}
     *
     * @return the beacon battery scan duration in millis
     */
    public long getBeaconBatteryScanDurationMillis() {
        // The stored value is in seconds. For example, 30 becomes 30000 ms.
        return positioningConfig.getBeaconBatteryScanDuration().getValue() * 1000;
    }

    /**
     * Returns the time in millis between beacon battery scans
     * {@see setBeaconBatteryScanIntervalMillis}
     *
     * @return time in millis between beacon battery scans
     */
    public long getBeaconBatteryScanIntervalMillis() {
        // Same scaling: a stored 600 becomes 600000 ms.
        return positioningConfig.getTimeBetweenBeaconBatteryScans().getValue() * 1000;
    }

    /**
     * Returns the stale threshold for beacons
     *
     * @return stale threshold for beacons in millis
     */
    public int getBeaconTimeoutMillis() {
        // Returns int milliseconds from the stored seconds. For example, 5 becomes 5000. The entry
        // is the same one whose adaptive bounds PositionConfig.getAdaptiveCalculationBeaconTimeout
        // reads.
        return positioningConfig.getBeaconTimeout().getValue() * 1000;
    }

    /**
     * Returns the seed for the crypto beacons
     *
     * @return seed used for whitening
     */
    public long getCryptoBeaconsSeed() {
        // Read from GlobalConfig, not PositioningConfig, so it is not tied to the positioning
        // settings.
        return globalConfig.getBeaconCryptoSeed().getValue();
    }

    /**
     * Must not be used anymore
     *
     * @return always 0
     */
    @Deprecated
    public long getLowFrequencyScanInterval() {
        return 0;
    }

    /**
     * Returns history size for scanned rssi's
     *
     * @return history size for scanned rssi's
     */
    public int getRssiEstimationHistorySize() {
        // Same entry as the adaptive RSSI history range in PositionConfig, which reads only its
        // bounds.
        return positioningConfig.getBeaconRssiHistorySize().getValue();
    }

    /**
     * Must not be used anymore
     *
     * @return always Integer.MAX_VALUE
     */
    @Deprecated
    public int getScanHistorySize() {
        // Fixed value; setScanHistorySize does not change it.
        return Integer.MAX_VALUE;
    }

    /**
     * Returns if battery scan is enabled
     *
     * @return true if enabled, false otherwise
     */
    public boolean isBeaconBatteryScanEnabled() {
        return positioningConfig.getBeaconBatteryScanEnabled().getValue();
    }

    /**
     * Sets the duration in millis of beacon battery scans
     *
     * @param beaconBatteryScanDurationMillis the duration of beacon battery scans in millis
     */
    public ScanConfig setBeaconBatteryScanDurationMillis(long beaconBatteryScanDurationMillis) {
        // Integer division truncates toward zero before the int cast. For example, 1500 ms stores
        // 1 and reads back as 1000 ms, and 999 ms stores 0.
        positioningConfig.getBeaconBatteryScanDuration()
                .setValue((int) (beaconBatteryScanDurationMillis / 1000L));
        return this;
    }

    /**
     * Enable / disable battery beacon scan
     *
     * @param usingBeaconBatteryScan when set to true battery beacon scan enabled
     * @return scan config object
     */
    public ScanConfig setBeaconBatteryScanEnabled(boolean usingBeaconBatteryScan) {
        positioningConfig.getBeaconBatteryScanEnabled().setValue(usingBeaconBatteryScan);
        return this;
    }

    /**
     * Sets the interval in millis between beacon battery scans (only if enabled)
     *
     * @param beaconBatteryScanIntervalMillis the interval of beacon battery scans in millis
     */
    public ScanConfig setBeaconBatteryScanIntervalMillis(long beaconBatteryScanIntervalMillis) {
        // Same truncation: 90500 ms stores 90 and reads back as 90000 ms.
        positioningConfig.getTimeBetweenBeaconBatteryScans()
                .setValue((int) (beaconBatteryScanIntervalMillis / 1000L));
        return this;
    }

    /**
     * Sets the stale threshold for beacons
     * The value should be a multiple of 1000 millis
     * Flooring is used for other values
     *
     * @param beaconTimeoutMillis threshold for beacons in millis
     * @return scan config object
     */
    public ScanConfig setBeaconTimeout(int beaconTimeoutMillis) {
        // int division floors positive values. For example, 2500 ms stores 2 s, so
        // getBeaconTimeoutMillis then returns 2000.
        positioningConfig.getBeaconTimeout().setValue(beaconTimeoutMillis / 1000);

        return this;
    }

    /**
     * Set the seed for the crypto beacons
     *
     * @param cryptoBeaconsSeed seed used for whitening
     * @return scan config object
     */
    public ScanConfig setCryptoBeaconsSeed(int cryptoBeaconsSeed) {
        // Takes an int, although the getter returns long.
        globalConfig.getBeaconCryptoSeed().setValue(cryptoBeaconsSeed);
        return this;
    }

    /**
     * Must not be used anymore
     *
     * @param scanInterval no effect
     * @return scan config object
     */
    @Deprecated
    public ScanConfig setLowFrequencyScanInterval(long scanInterval) {
        // Ignored; getLowFrequencyScanInterval stays 0.
        return this;
    }

    /**
     * Sets history size for scanned rssi's
     *
     * @param rssiEstimationHistorySize history size for scanned rssi's
     */
    public ScanConfig setRssiEstimationHistorySize(int rssiEstimationHistorySize) {
        // Writes only the plain value; the adaptive bounds on the same entry stay as they were.
        positioningConfig.getBeaconRssiHistorySize().setValue(rssiEstimationHistorySize);

        return this;
    }

    /**
     * Use setRssiEstimationHistorySize()
     *
     * @param historySize no effect
     * @return scan config object
     */
    @Deprecated
    public ScanConfig setScanHistorySize(int historySize) {
        // Ignored; getScanHistorySize stays Integer.MAX_VALUE.
        return this;
    }

    /**
     * Must not be used anymore
     *
     * @param usingCryptoBeacons no effect
     * @return scan config object
     */
    @Deprecated
    public ScanConfig setUsingCryptoBeacons(boolean usingCryptoBeacons) {
        // Ignored; isUsingCryptoBeacons stays false whatever is passed, while the seed setter
        // still writes GlobalConfig.
        return this;
    }

    /**
     * Must not be used anymore
     *
     * @return always false
     */
    @Deprecated
    public boolean isUsingCryptoBeacons() {
        return false;
    }
}
