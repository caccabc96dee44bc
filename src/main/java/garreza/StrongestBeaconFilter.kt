package garreza

import com.brinovo.android.backspin.scan.model.BeaconScanResult

/** we only take the first [strongestBeaconCount] beacons of the list */
fun limitToStrongest(
    scanResults: List<BeaconScanResult>,
    strongestBeaconCount: Int
) = scanResults.subList(0, minOf(strongestBeaconCount, scanResults.size))
