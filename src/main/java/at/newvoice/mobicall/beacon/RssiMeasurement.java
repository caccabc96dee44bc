/*
 * Pairs one RSSI reading with the wall-clock time it was taken; Beacon.pruneRssiMeasurements
 * removes it once isOutdated is true.
 */
package at.newvoice.mobicall.beacon;

public class RssiMeasurement {

    /**
     * The RSSI value
     */
    public final int rssi;

    /**
     * Time, when the rssi value was measured
     */
    public final long timeStamp;

    public boolean hasBatteryData = false;

    public RssiMeasurement(long timeStamp, int rssi) {
        this.timeStamp = timeStamp;
        this.rssi = rssi;
    }

    public boolean isOutdated(){
        // The comparison is strict, so a reading exactly 60000 ms old is still current.
        return System.currentTimeMillis() - timeStamp > 60*1000;
    }

    public void setHasBatteryData(boolean hasBatteryData) {
        this.hasBatteryData = hasBatteryData;
    }
}
