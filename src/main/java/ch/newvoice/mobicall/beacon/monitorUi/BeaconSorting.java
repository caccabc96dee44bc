/*
 * Defines the sort orders for the beacon monitor list. Each constant pairs a UI readout interval
 * with a comparator built from the shared helper comparisons below. AGE orders by freshness
 * bucket, then signal strength, then MAC. RSSI leaves out the age step, MAJOR_MINOR orders by
 * identifier numbers, and MAC is used alone. Every order ends in the MAC comparison, so two
 * beacons with different MAC strings never compare as equal.
 */
package ch.newvoice.mobicall.beacon.monitorUi;

import at.newvoice.mobicall.beacon.Beacon;

import java.util.Comparator;

enum BeaconSorting {

    AGE(3000, (a, b) -> {
        int sort = compareAge(a, b);
        if (sort != 0) {
            return sort;
        }

        sort = compareRssi(a, b);
        if (sort != 0) {
            return sort;
        }
        return macCompare(a, b);
    }),

    RSSI(2500, (a, b) -> {
        int sort = compareRssi(a, b);
        if (sort != 0) {
            return sort;
        }
        return macCompare(a, b);
    }),

    MAC(500, BeaconSorting::macCompare),

    MAJOR_MINOR(500, (a, b) -> {
        int sort = compareMajorMinor(a, b);
        if (sort != 0) {
            return sort;
        }
        return macCompare(a, b);
    });

    /**
     * How often values on the UI should be updated.
     */
    public long readOutInterval;

    /**
     * Beacon comparator
     */
    public Comparator<Beacon> beaconComparator;

    BeaconSorting(long readOutInterval, Comparator<Beacon> beaconComparator) {
        this.readOutInterval = readOutInterval;
        this.beaconComparator = beaconComparator;
    }

    /**
     * Compares coarse age buckets rather than raw timestamps, so beacons seen within the same
     * window fall through to the next criterion. Lower buckets, meaning more recent sightings,
     * sort first.
     */
    private static int compareAge(Beacon a, Beacon b) {
        int ageBucketA = sortToAgeBucket(a);
        int ageBucketB = sortToAgeBucket(b);
        return Integer.compare(ageBucketA, ageBucketB);
    }

    /**
     * Buckets by milliseconds since the latest scan: under 4 s is 0, under 8 s is 1, under 20 s is
     * 2, under 60 s is 3, and older is 5. A scan time below 1 gives 10, so beacons never scanned
     * sort last. Example: a beacon seen 5000 ms ago lands in bucket 1.
     */
    private static int sortToAgeBucket(Beacon a) {
        long latestScanTime = a.getLatestScanTime();
        if (latestScanTime < 1) {
            return 10;
        }
        long age = System.currentTimeMillis() - latestScanTime;
        if (age < 4000) {
            return 0;
        }
        if (age < 8000) {
            return 1;
        }
        if (age < 20_000) {
            return 2;
        }
        if (age < 60_000) {
            return 3;
        }
        return 5; // note no 4

    }

    /**
     * Beacons with an RSSI sort before those without. Between two such beacons, RSSI is divided by
     * 5 to group it into steps and negated so stronger signals come first. Integer division
     * truncates toward zero, so -62 and -64 both give -12 and tie, while -66 gives -13 and sorts
     * after them.
     */
    private static int compareRssi(Beacon a, Beacon b) {
        boolean rssiA = a.hasRssi();
        boolean rssiB = b.hasRssi();
        if (rssiA && !rssiB) {
            return -1;
        }
        if (!rssiA && rssiB) {
            return 1;
        }
        if (rssiA) {
            return -Integer.compare(a.getLatestRssi() / 5, b.getLatestRssi() / 5);
        }
        return 0;
    }

    private static int macCompare(Beacon a, Beacon b) {
        return a.macAddress.compareTo(b.macAddress);
    }

    /**
     * Beacons with a major value come first, ordered by major and then minor, ascending. Two
     * beacons without a major compare equal, which leaves the decision to the MAC fallback.
     */
    private static int compareMajorMinor(Beacon a, Beacon b) {
        boolean hasMajorA = a.major != null;
        boolean hasMajorB = b.major != null;
        if (hasMajorA && !hasMajorB) {
            return -1;
        }
        if (!hasMajorA && hasMajorB) {
            return 1;
        }
        if (hasMajorA) {
            int majorA = a.getMajorInt();
            int majorB = b.getMajorInt();
            if (majorA != majorB) {
                return Integer.compare(majorA, majorB);
            }
            int minorA = a.getMinorInt();
            int minorB = b.getMinorInt();
            if (minorA != minorB) {
                return Integer.compare(minorA, minorB);
            }
        }
        return 0;
    }
}
