package beaconscan

import com.brinovo.android.backspin.common.model.Beacon
import com.brinovo.android.backspin.scan.model.BeaconScanEntry

/** Answers "does this entry belong to a known beacon of that crypto kind?". */
class CryptoLookup(private val knownBeacons: Map<String, List<Beacon>>) {

    /**
     * Throws if the map has no entry for cryptoAlgorithm, so every kind must be present.
     */
    fun matches(scanEntry: BeaconScanEntry, cryptoAlgorithm: String): Boolean =
        knownBeacons[cryptoAlgorithm]!!.findBeacon(scanEntry.uuid, scanEntry.major, scanEntry.minor) != null
}
