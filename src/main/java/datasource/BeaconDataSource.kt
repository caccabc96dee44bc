/*
 * Beacon storage: a scope's beacons are saved, read and deleted as one Beacons set, while
 * getBeacon finds one by id.
 */
package datasource

import com.brinovo.android.backspin.data.entities.BeaconEntity
import com.brinovo.android.backspin.data.entities.Beacons

interface BeaconDataSource {
    fun getBeacons(scopeId: Int, callback: DataCallback<Beacons>)
    fun saveBeacons(scopeId: Int, entities: Beacons, callback: CompletionCallback)
    fun getBeacon(id: Int, callback: DataCallback<BeaconEntity>)
    fun deleteBeacons(scopeId: Int)
    fun clear()
}
