/*
 * Finds the first beacon in a list whose uuid matches ignoring case and whose major and minor
 * match exactly, else null.
 */
package beaconscan

import com.brinovo.android.backspin.common.model.Beacon
import com.brinovo.android.backspin.scan.model.BeaconScanEntry

fun List<Beacon>.findBeacon(uuid: String, major: Int, minor: Int): Beacon? =
    firstOrNull { uuid.equals(it.uuid, ignoreCase = true) && it.major == major && it.minor == minor }

fun List<Beacon>.findBeacon(entry: BeaconScanEntry): Beacon? = findBeacon(entry.uuid, entry.major, entry.minor)
