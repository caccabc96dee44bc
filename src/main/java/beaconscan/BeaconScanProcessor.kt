/*
 * Filters each batch of scan entries down to those that belong to a known beacon. Encrypted
 * entries are decoded first, with V1 or V2 decoding. It feeds them into per-beacon scan data that
 * lives as long as the processor, then rebuilds [results] from all of that data. The crypto groups
 * and the scan data are built once at construction, so later changes to the position settings are
 * not picked up.
 */
package beaconscan

import com.brinovo.android.backspin.common.config.GlobalConfig
import com.brinovo.android.backspin.common.config.PositioningConfig
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.common.model.Beacon
import com.brinovo.android.backspin.common.model.CryptoV2KeyContainer
import com.brinovo.android.backspin.scan.model.BeaconScanData
import com.brinovo.android.backspin.scan.model.BeaconScanEntry
import com.brinovo.android.backspin.scan.model.BeaconScanResult

/**
 * Matches raw scan entries against the known beacons and collects their [BeaconScanResult]s.
 */
class BeaconScanProcessor(
    private val globalConfig: GlobalConfig,
    val positionConfig: () -> PositioningConfig,
    val knownBeacons: List<Beacon>,
    private val cryptoV2KeyContainer: CryptoV2KeyContainer,
) {
    /**
     * The map is keyed by Beacon equality, so if two known beacons are equal, associateWith keeps
     * only one entry.
     */
    private val scanDataByBeacon: Map<Beacon, BeaconScanData> = knownBeacons.associateWith {
        BeaconScanData(
            it,
            positionConfig().beaconRssiSmoothingEnabled.value,
            positionConfig().beaconRssiHistorySize.value,
            positionConfig().beaconTimeout.value * 1000,
        )
    }

    /**
     * Each scan replaces it with a new list, so a reference taken earlier keeps showing the old
     * results.
     */
    var results: MutableList<BeaconScanResult> = mutableListOf()
        private set

    /**
     * A beacon whose crypto is none of the three names below lands in no list and can never match.
     */
    private val beaconsByCrypto: Map<String, List<Beacon>> = knownBeacons.groupBy { it.crypto }
    private val nonEncryptedBeacons: List<Beacon> = beaconsByCrypto["NONE"] ?: emptyList()
    private val v1Beacons: List<Beacon> = beaconsByCrypto["V1"] ?: emptyList()
    private val v2Beacons: List<Beacon> = beaconsByCrypto["V2"] ?: emptyList()

    /**
     * All three names are present, possibly with empty lists, so the !! in CryptoLookup.matches
     * holds for them.
     */
    private val cryptoLookup = CryptoLookup(mapOf("NONE" to nonEncryptedBeacons, "V1" to v1Beacons, "V2" to v2Beacons))

    private fun decodeSeed(entry: BeaconScanEntry) = SeedDecoder(globalConfig.beaconCryptoSeed.value).decode(entry)

    private fun decodeV2(entry: BeaconScanEntry) = CryptoV2Decoder(cryptoV2KeyContainer).decode(entry)

    /**
     * Matches [entries] against the known beacons, then refreshes [results] from the accumulated scan data
     * as of [currentMillis].
     */
    fun scan(currentMillis: Long, entries: List<BeaconScanEntry>) {
        val matchingEntries = entries.mapNotNull { matchEntry(it) }
        matchingEntries.forEach { entry ->
            scanDataByBeacon[knownBeacons.findBeacon(entry)]!!.addNewScanEntry(entry)
        }
        Logger.Scan.i("scanned ${matchingEntries.size} known beacons (${entries.size} total)")
        results = collectResults(currentMillis)
    }

    /**
     * Returns the entry, decoded if needed, when it belongs to a known beacon, else null.
     *
     * Plain beacons are matched as-is, V1 beacons after seed decoding and V2 beacons after key-based decoding.
     */
    fun matchEntry(entry: BeaconScanEntry): BeaconScanEntry? {
        // NONE is tried first. V1 and V2 decoding each start from the raw entry and run only when
        // nothing has matched yet and beacons of that kind exist.
        var matched = cryptoLookup.matches(entry, "NONE")
        var decodedEntry = entry
        if (!matched && v1Beacons.isNotEmpty()) {
            val decoded = decodeSeed(entry)
            if (cryptoLookup.matches(decoded, "V1")) {
                matched = true
                decodedEntry = decoded
            }
        }
        if (!matched && v2Beacons.isNotEmpty()) {
            val decoded = decodeV2(entry)
            if (cryptoLookup.matches(decoded, "V2")) {
                matched = true
                decodedEntry = decoded
            }
        }
        return if (matched) decodedEntry else null
    }

    /**
     * Covers every beacon seen so far, not just this batch, with the strongest estimated RSSI
     * first.
     */
    private fun collectResults(currentMillis: Long): MutableList<BeaconScanResult> = scanDataByBeacon.values
        .filter { it.isValid(currentMillis) }
        .mapNotNull { it.toResult(currentMillis) }
        .sortedByDescending { it.estimatedRssi }
        .toMutableList()
}
