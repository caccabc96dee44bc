/*
 * Age windows for the beacon monitor, each pairing a label with a predicate on a beacon's latest
 * scan time. The constant order matters, because the filter dialog maps seek-bar positions to
 * ordinals.
 */
package ch.newvoice.mobicall.beacon.monitorUi;

import at.newvoice.mobicall.beacon.Beacon;

enum BeaconAgeFilter {
    EVER("in the last 30+ days", beacon -> true),
    LAST_WEEK("in the last 7 days", beacon -> check(beacon, 7L*24L*60L*60L*1000L)),
    LAST_DAY("in the last 24 hours", beacon -> check(beacon, 24L*60L*60L*1000L)),
    LAST_HOUR("in the last hour", beacon -> check(beacon, 60L*60L*1000L)),
    LAST_5_MINUTES("in the last 5 minutes", beacon -> check(beacon, 5L*60L*1000L)),
    LAST_2_MINUTES("in the last 2 minutes", beacon -> check(beacon, 2L*60L*1000L)),
    LAST_MINUTE("in the last minute", beacon -> check(beacon, 60L*1000L));

    /**
     * Keeps a beacon only if it was scanned at all (time of at least 1) and less than maxAgeMillis
     * ago. For example, LAST_HOUR passes 3,600,000 ms, so a beacon last seen 61 minutes ago is
     * rejected.
     */
    private static boolean check(Beacon beacon, long maxAgeMillis) {
        long beaconTime = beacon.getLatestScanTime();
        if (beaconTime < 1L) return false;

        long diff = System.currentTimeMillis() - beaconTime;
        return diff < maxAgeMillis;
    }

    public final String description;
    public final IAgeBeaconFilter filter;

    BeaconAgeFilter(String description, IAgeBeaconFilter filter) {
        this.description = description;
        this.filter = filter;
    }
}
