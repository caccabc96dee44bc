/*
 * Declares beacon storage: the single insert inherited from EntityDao, a bulk insert, a nullable
 * lookup by id, a list by scope, and deletes.
 */
package dao

import com.brinovo.android.backspin.data.entities.BeaconEntity

interface BeaconDao : EntityDao<BeaconEntity> {

    fun insertAll(beacons: List<BeaconEntity>): LongArray

    fun getById(beaconId: Int): BeaconEntity?

    fun deleteAll()

    fun getByScopeId(scopeId: Int): List<BeaconEntity>

    fun deleteByScopeId(scopeId: Int)


}
