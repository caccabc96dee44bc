/*
 * Declares storage access for battery scan entities: batch insert, read all, and delete all.
 */
package e

import com.brinovo.android.backspin.scan.model.BeaconBatteryScanEntity

interface BeaconScanDao {

    fun insertScans(scans: List<BeaconBatteryScanEntity>): LongArray

    fun getScans(): List<BeaconBatteryScanEntity>

    fun clearScans()

}
