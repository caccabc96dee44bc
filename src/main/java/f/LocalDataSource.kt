/*
 * Contract for on-device scan storage: save, load all and clear, each reporting through a
 * callback.
 */
package f

import com.brinovo.android.backspin.scan.model.BeaconBatteryScanEntity

interface LocalDataSource {

    fun save(beaconBatteryScans: List<BeaconBatteryScanEntity>, callback: SaveCallback)
    fun load(callback: LoadCallback<in List<BeaconBatteryScanEntity>>)
    fun clear(callback: SuccessCallback)
}
