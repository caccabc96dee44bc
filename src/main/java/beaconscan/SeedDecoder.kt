/*
 * Undoes V1 encoding of the combined 32-bit major/minor with the seed, copying all other fields.
 */
package beaconscan

import com.brinovo.android.backspin.scan.model.BeaconScanEntry

/** Decodes the V1-encrypted major and minor of a [BeaconScanEntry] with the configured seed. */
class SeedDecoder(private val seed: Long) {

    fun decode(entry: BeaconScanEntry): BeaconScanEntry {
        val ids = (entry.major shl 16 or entry.minor).toLong()
        // The top two bits form a tag. For example, major 0x4000 and minor 8 give tag 1. After xor
        // and masking the value is 9, and dividing by 2 gives 4, which is then xored with the
        // seed.
        val tag = (ids shr 30) and 0x3L
        val restored = ((((ids xor tag) and 0x3FFFFFFFL) / (tag + 1)) xor seed) and 0xFFFFFL
        return BeaconScanEntry(
            entry.manufacturer,
            entry.bluetoothName,
            entry.bluetoothAddress,
            entry.txPower,
            entry.rssi,
            entry.timestamp,
            entry.uuid,
            ((restored shr 16) and 0xFF).toInt(),
            (restored and 0xFFFFL).toInt(),
        )
    }
}
