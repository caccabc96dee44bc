/*
 * Contract for uploading a list of scans, reporting through RemoteCallback.
 */
package f

import com.brinovo.android.backspin.scan.model.BeaconBatteryScanEntity

interface RemoteDataSource {
    fun send(beaconBatteryScan: List<BeaconBatteryScanEntity>, callback: RemoteCallback)
}
