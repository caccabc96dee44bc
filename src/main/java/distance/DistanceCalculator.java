package distance;

/**
 * Estimates a beacon's distance in metres from its calibrated tx power (the RSSI at one metre) and
 * a measured RSSI; the inverse of MapUtil.rssiForDistance.
 */
public class DistanceCalculator {

    public static double calculateDistance(int txPower, double rssi) {
        if (rssi == 0 || txPower == 0) {
            return -1.0;
        }
        double ratio = rssi / txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        }
        return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
    }
}
