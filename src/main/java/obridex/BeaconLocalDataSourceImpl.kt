package obridex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.network.defaultModifiedAt
import com.brinovo.android.backspin.data.entities.BeaconEntity
import com.brinovo.android.backspin.data.entities.Beacons
import com.brinovo.android.backspin.data.entities.ModifiedAtEntity
import datasource.BeaconDataSource
import datasource.CompletionCallback
import datasource.DataCallback
import dao.BeaconDao
import dao.ModifiedAtDao

class BeaconLocalDataSourceImpl(
    private val beaconDao: BeaconDao,
    private val modifiedAtDao: ModifiedAtDao
) : BeaconDataSource {

    /**
     * Inserts without deleting the scope's existing rows or comparing modifiedAt, and every
     * successful insert rewrites the scope's timestamp.
     */
    override fun saveBeacons(scopeId: Int, entities: Beacons, callback: CompletionCallback) {

        /**
         * report an error if the list of [BeaconEntity] passed in by parameter is empty
         *
         * @param entities - [Beacons]
         * */
        if (entities.beacons.isEmpty()) {
            callback.onError(DataError.INSERT_EMPTY_BEACON_LIST_NOT_ALLOWED)
            return
        }

        /**
         * when insert passed in [List] of [BeaconEntity] to local database
         *   then update local time stamp for [BeaconEntity] list
         *   else return insert failure
         * */
        val currentEntities = beaconDao.insertAll(entities.beacons)
        if (currentEntities.isNotEmpty()) {

            /**
             * it will either insert [Beacons.modifiedAt] to time stamp table row with @param [scopeId] or
             * update it if there is already an existing row
             */
            val result =
                modifiedAtDao.insert(ModifiedAtEntity(scopeId, entities.modifiedAt))
            // -1 means no row was added because one already exists for the scope, so only its
            // beacon column is updated.
            if (result == -1L) {
                modifiedAtDao.updateBeaconsLastModified(scopeId, entities.modifiedAt)
            }
            // Reached only when insertAll returned at least one id.
            callback.onSuccess()
        } else {
            callback.onError(DataError.FAIL_TO_INSERT_BEACON)
        }
    }

    /**
     * falls back to the default modifiedAt if none is stored for the scope
     * @param scopeId - id of scope
     * */
    override fun getBeacons(scopeId: Int, callback: DataCallback<Beacons>) {
        // A scope with no stored timestamp reads as the default, the same value the clear methods
        // write.
        val modifiedAt = modifiedAtDao.getBeaconsLastModified(scopeId) ?: defaultModifiedAt
        val beaconsList = beaconDao.getByScopeId(scopeId)
        callback.onSuccess(Beacons(modifiedAt, beaconsList))
    }

    override fun deleteBeacons(scopeId: Int) {
        beaconDao.deleteByScopeId(scopeId)
        // Writes the default instead of deleting the row, so later getBeacons calls report the
        // default for this scope.
        modifiedAtDao.updateBeaconsLastModified(scopeId, defaultModifiedAt)
    }

    /**
     * pass back a [BeaconEntity] instance with @param [id]
     *
     * @param id - identification of [BeaconEntity]
     * */
    override fun getBeacon(id: Int, callback: DataCallback<BeaconEntity>) {
        val beacon: BeaconEntity? = beaconDao.getById(id)
        if (beacon != null) {
            // onSuccess never receives null here; a missing id goes to onError instead.
            callback.onSuccess(beacon)
        } else {
            callback.onError(DataError.NO_LOCAL_BEACON_FOUND)
        }
    }

    override fun clear() {
        beaconDao.deleteAll()
        // Resets the beacon timestamp for every scope, since all beacon rows are gone.
        modifiedAtDao.updateAllBeaconsLastModified(defaultModifiedAt)
    }
}
