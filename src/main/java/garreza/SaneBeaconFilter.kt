/*
 * Keeps the first beacons whose positions agree with each other and replaces outliers with later
 * scan results. Each round averages the kept positions and drops beacons too far from that
 * average. It then refills from the unused results and stops once a round removes nothing.
 */
package garreza

import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.common.model.position.LatLng
import com.brinovo.android.backspin.common.utils.PositioningUtil
import com.brinovo.android.backspin.scan.model.BeaconScanResult
import draralia.AverageCalculator

/**
 * we repeatedly calculate the average position of the kept beacons, filter them by
 * their distance to that average and refill the list from the following scan results
 */
fun filterSaneBeacons(
    scanResults: List<BeaconScanResult>,
    strongestBeaconCount: Int,
    saneBeaconDistance: Double
): List<BeaconScanResult> {

    Logger.Position.i("before applying the sane distance filter ${scanResults.size} beacons remain")

    var beaconSubList = scanResults.take(strongestBeaconCount).toMutableList()

    // Below 1.0 the check is off, and the first strongestBeaconCount results are returned.
    if (saneBeaconDistance >= 1.0) {
        // init points at the next unused scan result. Each round stops, shrinks the list or
        // advances init, so the loop ends.
        var init = strongestBeaconCount
        while (true) {
            val average: LatLng = AverageCalculator().calculate(beaconSubList)
            val distanceList = beaconSubList.map { average.distanceTo(it.beacon.latLng) }
            val sdAverage = PositioningUtil.smoothAverage(distanceList)
            val size = beaconSubList.size
            beaconSubList = beaconSubList.filter {
                val distance = average.distanceTo(it.beacon.latLng)
                // Example: with a smoothed average of 5 and a saneBeaconDistance of 10, a beacon
                // 20 away is dropped and one 3 away stays.
                !(distance - sdAverage > saneBeaconDistance)
            }.toMutableList()
            if (beaconSubList.size >= size) {
                break
            }
            while (beaconSubList.size < size && init < scanResults.size) {
                beaconSubList.add(scanResults[init])
                init++
            }
        }
    }
    Logger.Position.d("after sane beacon filter ${beaconSubList.size} beacons remain")

    return beaconSubList
}
