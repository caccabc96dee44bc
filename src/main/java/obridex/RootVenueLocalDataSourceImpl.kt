/*
 * Caches root venues in a local database through RootVenueDao. Their single last-modified
 * timestamp lives in SharedPreferences under one key, not in the per-scope timestamp table. An
 * absent key reads as Date(0) formatted by DateUtil.toBackspinFormat. saveRootVenues replaces the
 * whole table when the incoming timestamp differs. getRootVenues and getVersion report the stored
 * value.
 */
package obridex

import android.content.SharedPreferences
import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.utils.DateUtil
import com.brinovo.android.backspin.data.entities.RootVenueEntity
import com.brinovo.android.backspin.data.entities.RootVenues
import datasource.CompletionCallback
import datasource.DataCallback
import datasource.RootVenueDataSource
import dao.RootVenueDao
import java.util.Date

class RootVenueLocalDataSourceImpl(
    private val rootVenueDao: RootVenueDao,
    private val sharedPreferences: SharedPreferences
) : RootVenueDataSource {

    override fun saveRootVenues(entities: RootVenues, callback: CompletionCallback) {

        val localModifiedAt = sharedPreferences.getString(LAST_MODIFIED_KEY, DateUtil.toBackspinFormat(Date(0), true))

        // deleteAll is used rather than a per-scope delete, because one timestamp covers the whole
        // set, so a changed payload replaces every root venue.
        if (entities.modifiedAt != localModifiedAt) { // delete all and insert modified
            rootVenueDao.deleteAll()
            val currentEntities = rootVenueDao.insertAll(entities.rootVenues)

            if (currentEntities.isNotEmpty()) {
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so a following getVersion already sees the new value.
                sharedPreferences.edit()
                    .putString(LAST_MODIFIED_KEY, entities.modifiedAt)
                    .apply()
                callback.onSuccess()
            } else {
                callback.onError(DataError.FAIL_TO_INSERT_ROOT_VENUE)
            }
        } else { // not modified
            callback.onSuccess()
        }
    }

    override fun deleteRootVenues(scopeId: Int) {
        sharedPreferences.edit()
            .remove(LAST_MODIFIED_KEY)
            .apply()

        // Only this scope's rows go, but the single key is cleared. The remaining rows then read
        // with the epoch default, and a later save with a different timestamp replaces all of
        // them.
        rootVenueDao.deleteByScopeId(scopeId)
    }

    override fun getRootVenues(callback: DataCallback<RootVenues>){

        val rootVenues = RootVenues()

        val tempLocalModifiedAt = sharedPreferences.getString(
            LAST_MODIFIED_KEY,
            DateUtil.toBackspinFormat(Date(0), true)
        )!!

        rootVenues.modifiedAt = tempLocalModifiedAt

        val currentRootVenueEntities = rootVenueDao.getAll()

        rootVenues.rootVenues = currentRootVenueEntities

        // An empty table is reported through onError instead of as an empty success.
        if (currentRootVenueEntities.isNotEmpty()) {
            callback.onSuccess(rootVenues)
        } else {
            callback.onError(DataError.NO_LOCAL_ROOT_VENUES_FOUND)
        }
    }

    override fun getRootVenue(scopeId: Int): RootVenueEntity? {
        return rootVenueDao.getByOwnScopeId(scopeId)
    }

    override fun getVersion(callback: DataCallback<String>) {

        val tempLocalModifiedAt = sharedPreferences.getString(
            LAST_MODIFIED_KEY,
            DateUtil.toBackspinFormat(Date(0), true)
        )!!

        callback.onSuccess(tempLocalModifiedAt)
    }

    override fun clear() {
        sharedPreferences.edit()
            .remove(LAST_MODIFIED_KEY)
            .apply()

        rootVenueDao.deleteAll()
    }


    companion object {
        private const val LAST_MODIFIED_KEY = "rootVenueLastModified"
    }
}
