/*
 * Rebuilds the major and minor of a V2 entry using the container key selected from the entry's
 * minor and the time slot of [date], copying all other fields.
 */
package beaconscan

import codegen.CodeGenerator
import com.brinovo.android.backspin.common.model.CryptoV2KeyContainer
import com.brinovo.android.backspin.scan.model.BeaconScanEntry
import java.util.Date

/** Decodes V2-encrypted beacon ids with the keys of a [CryptoV2KeyContainer]. */
class CryptoV2Decoder(
    private val cryptoV2KeyContainer: CryptoV2KeyContainer,
    private val date: Date = Date(),
) {
    private val codec = CodeGenerator(cryptoV2KeyContainer.divisor, cryptoV2KeyContainer.offset)

    fun decode(entry: BeaconScanEntry): BeaconScanEntry {
        // With no keys, or no key whose index equals the computed one, the entry is returned
        // unchanged.
        if (cryptoV2KeyContainer.keys.isEmpty()) return entry
        // [date] defaults to the moment this decoder was built.
        val timeSlot = codec.elapsedPeriods(date)
        val index = codec.adjust(entry.minor, timeSlot)
        val key = cryptoV2KeyContainer.keys.firstOrNull { it.index.toLong() == index }?.key ?: return entry
        val (major, minor) = codec.split(entry.major, entry.minor, key)
        return BeaconScanEntry(
            entry.manufacturer,
            entry.bluetoothName,
            entry.bluetoothAddress,
            entry.txPower,
            entry.rssi,
            entry.timestamp,
            entry.uuid,
            major,
            minor,
        )
    }
}
