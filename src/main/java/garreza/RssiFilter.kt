package garreza

import com.brinovo.android.backspin.scan.model.BeaconScanResult

/**
 * we only take beacons with a stronger rssi than the given factor
 * compared to the first beacon of the list
 */
fun filterByRssi(
    scanResults: List<BeaconScanResult>,
    sensibleRssiFilterFactor: Double
): List<BeaconScanResult> {

    return when {
        // Factors of 1.0 or less return the input unchanged; above that, an empty list throws at
        // scanResults[0].
        sensibleRssiFilterFactor > 1.0 -> {
            // For example, a first beacon at -60 with factor 1.5 gives a threshold of -90.
            val rssiThreshold = scanResults[0].estimatedRssi * sensibleRssiFilterFactor
            val list = ArrayList<BeaconScanResult>()
            scanResults.forEach {
                if (it.estimatedRssi > rssiThreshold) {
                    list.add(it)
                }
            }
            list
        }
        else -> scanResults
    }
}
