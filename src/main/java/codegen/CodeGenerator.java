package codegen;

import java.util.Date;

/**
 * Turns beacon identifiers and a shared secret into split values and works out which time period a
 * date falls in.
 */
public class CodeGenerator {
    private long period;
    private long epoch;

    public CodeGenerator(long period, long epoch) {
        this.period = period;
        this.epoch = epoch;
    }

    /**
     * Combines bytes 6 to 9 of the beacon secret with major and minor
     * and returns the result as two 16 bit values.
     *
     * @return the high and the low 16 bits of the combined value
     */
    public int[] split(int major, int minor, byte[] beaconSecret) {
        int s1 = beaconSecret[9] & 0xff;
        int s2 = (beaconSecret[8] & 0xff) << 8;
        int s3 = (beaconSecret[7] & 0xff) << 16;
        int s4 = (beaconSecret[6] & 0xff) << 24;
        int secret = s1 | s2 | s3 | s4;

        int m = major << 16;
        int ip = m | minor;

        // Clears bits 13 to 15 of the low half only, so 0xFFFF becomes 0x1FFF. adjust() reads
        // these same bits back from the ip.
        secret &= 0xffff1fff;
        ip &= 0xffff1fff;

        int prv16b = ip ^ secret;

        int beaconSplit1 = (prv16b >> 16) & 0xffff;
        int beaconSplit2 = prv16b & 0xffff;
        return new int[]{beaconSplit1, beaconSplit2};
    }

    /**
     * Adjust the beaconSplit value by an offset depending on bits 13 to 15 of the ip
     */
    public long adjust(int ip, long splitVal) {
        // The result is always congruent to the ip's bits 13 to 15 modulo 8, and moves splitVal by
        // -3 to +4. For example, splitVal 21 (mod 8 = 5) with bits 2 gives 21 - 3 = 18.
        return splitVal + wrap((int)(splitVal % 8), (ip & 0xe000) >> 13);
    }

    /**
     * Returns the number of periods elapsed since the epoch, using the date's Unix time in seconds
     */
    public long elapsedPeriods(Date now) {
        long counter = now.getTime() / 1000L;
        // Assumes epoch is in seconds. Integer division truncates, and a zero period throws
        // ArithmeticException.
        return (counter - epoch) / period;
    }

    private static int wrap(int baseNumber, int multiplier) {
        // Gives (multiplier - baseNumber) mod 8, shifted into -3..4. For example, wrap(5, 2) = ((2
        // - 2 + 8) % 8) - 3 = -3.
        return ((multiplier + (3 - baseNumber) + 8) % 8) - 3;
    }

}
