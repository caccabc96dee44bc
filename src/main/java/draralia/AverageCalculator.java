package draralia;

import com.brinovo.android.backspin.common.log.Logger;
import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.scan.model.BeaconScanResult;

import java.util.List;

/**
 * Calculator which uses an plain average to calculate the current position (not weighted).
 * 
 *
 */
public class AverageCalculator {

    /**
     * Calculate the current position.
     *
     * @param measurements A list of distance measurements to beacons.
     * @return the estimated position.
     */
    public LatLng calculate(final List<BeaconScanResult> measurements) {
        Logger.Position.v("calculating position with plain average");
        int counter = 0;
        double lng = 0;
        double lat = 0;
        // Every beacon counts equally, whatever its estimated rssi.
        for (BeaconScanResult m : measurements) {
            lat += m.getBeacon().getLatitude();
            lng += m.getBeacon().getLongitude();
            counter++;
        }

        // An empty list gives 0/0, which is NaN for both coordinates.
        return new LatLng(lat / counter, lng / counter);
    }
}
