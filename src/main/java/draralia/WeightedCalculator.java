package draralia;

import com.brinovo.android.backspin.common.log.Logger;
import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.scan.model.BeaconScanResult;

import java.util.List;

/**
 * Calculator which uses an weighted average to calculate the current position.
 * The weight factor for every measured beacon depends on its estimated rssi
 * relative to the first beacon in the list; the last beacon always gets weight 1.
 * For example: 3 beacons with estimated rssi values: 10, 20, 30.
 * b1 weight is (30/10+1)-10/10 = 3, b2 weight is (30/10+1)-20/10 = 2, b3 weight is (30/10+1)-30/10 = 1
 * 
 * 
 *
 */
public class WeightedCalculator {

    /**
     * Does a weighted average (i.e. closer beacons influence the position more)
     * @param measurements measured beacons.
     * @return the estimated position.
     */
    public static LatLng weightedAverage(final List<BeaconScanResult> measurements) {
        double latSum = 0;
        double lngSum = 0;
        // The weight sum is a float, so adding the double scales to it loses precision.
        float weight = 0;
        // Only the first and last entries set the bounds, so the list must be sorted by estimated
        // rssi. An empty list throws here.
        double lowestEstRssi = measurements.get(0).getEstimatedRssi();
        double highestEstRssi = measurements.get(measurements.size()-1).getEstimatedRssi();
        double diffRssi = highestEstRssi/lowestEstRssi + 1;
        
        for (BeaconScanResult measurement : measurements) {
            // The scale falls linearly as rssi grows relative to the first entry. The last entry
            // always gets 1.
            double scale = diffRssi-measurement.getEstimatedRssi()/lowestEstRssi;
            latSum += scale * measurement.getBeacon().getLatitude();
            lngSum += scale * measurement.getBeacon().getLongitude();
            weight += scale;
        }
        return new LatLng(latSum / weight, lngSum / weight);
    }

    /**
     * Calculate the current position.
     * @param measurements measured beacons.
     * @return the estimated position.
     */
    public LatLng calculate(final List<BeaconScanResult> measurements) {
        Logger.Position.d("calculating position with weighted average");
        return weightedAverage(measurements);
    }
}
