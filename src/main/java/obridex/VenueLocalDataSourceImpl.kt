/*
 * Caches venues per scope through VenueDao, and tracks each scope's venue timestamp in the
 * ModifiedAtDao row. saveVenues replaces a scope's venues only when the payload timestamp differs
 * from the stored one. The scope's old venues are deleted first, and the timestamp is written only
 * after the insert returns rows. List readers attach the stored timestamp, or defaultModifiedAt,
 * to the rows found. Single lookups by id or by ref report a miss through onError.
 */
package obridex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.network.defaultModifiedAt
import com.brinovo.android.backspin.data.entities.ModifiedAtEntity
import com.brinovo.android.backspin.data.entities.VenueEntity
import com.brinovo.android.backspin.data.entities.Venues
import datasource.CompletionCallback
import datasource.DataCallback
import datasource.VenueDataSource
import dao.ModifiedAtDao
import dao.VenueDao

class VenueLocalDataSourceImpl(
    private val venueDao: VenueDao,
    private val modifiedAtDao: ModifiedAtDao
) : VenueDataSource {

    override fun saveVenues(scopeId: Int, entities: Venues, callback: CompletionCallback) {

        val venueLastModified = modifiedAtDao.getVenuesLastModified(scopeId)
        // For example, with a stored "T1" and a payload "T1", the else branch reports success
        // without touching the table. With a payload "T2", or with nothing stored yet, the scope
        // is replaced.
        if (entities.modifiedAt != venueLastModified) {
            venueDao.deleteByScopeId(scopeId)

            when (venueDao.insertAll(entities.venues).isNotEmpty()) {
                true -> {
                    /**
                     * it will either insert [Venues.modifiedAt] to time stamp table row with
                     * @param [scopeId] or update it if there is already an existing row
                     */
                    val result = modifiedAtDao.insert(ModifiedAtEntity(scopeId, venuesLastModified = entities.modifiedAt))
                    if (result == -1L) {
                        modifiedAtDao.updateVenuesLastModified(scopeId, entities.modifiedAt)
                    }
                    callback.onSuccess()
                }
                // The scope's venues were already deleted above and the timestamp kept its old
                // value, so the same payload will be retried in full next time.
                false -> callback.onError(DataError.FAIL_TO_INSERT_VENUE)
            }
        } else {
            callback.onSuccess()
        }
    }

    override fun deleteVenues(scopeId: Int) {
        venueDao.deleteByScopeId(scopeId)
        // The timestamp is reset rather than removed, so getVenues afterwards reports
        // defaultModifiedAt with an empty list.
        modifiedAtDao.updateVenuesLastModified(scopeId, defaultModifiedAt)
    }

    /**
     * falls back to the default modifiedAt if none is stored for the scope
     * @param scopeId - id of scope
     * */
    override fun getVenues(scopeId: Int, callback: DataCallback<Venues>) {
        val venueLastModified = modifiedAtDao.getVenuesLastModified(scopeId) ?: defaultModifiedAt
        val venueList = venueDao.getByScopeId(scopeId)

        callback.onSuccess(Venues(venueLastModified, venueList))
    }

    /**
     * pass back a [VenueEntity] instance with @param [id]
     * */
    override fun getVenue(id: Int, callback: DataCallback<VenueEntity>) {
        val venue: VenueEntity? = venueDao.getById(id)

        if (venue != null) {
            callback.onSuccess(venue)
        } else {
            callback.onError(DataError.NO_LOCAL_VENUE_FOUND)
        }
    }

    /**
     * Lookup by ref uses the same error code as lookup by id, so a caller cannot tell from the
     * error which key missed.
     */
    override fun getVenue(ref: String, callback: DataCallback<VenueEntity>) {
        val venue: VenueEntity? = venueDao.getByRef(ref)

        if (venue != null) {
            callback.onSuccess(venue)
        } else {
            callback.onError(DataError.NO_LOCAL_VENUE_FOUND)
        }
    }

    override fun getVenuesByType(scopeId: Int, type: String, callback: DataCallback<Venues>) {
        // The timestamp is scope-wide for all venues, so the filtered list carries the same value
        // as getVenues would, not one specific to the type.
        val venueLastModified = modifiedAtDao.getVenuesLastModified(scopeId) ?: defaultModifiedAt
        val venueList = venueDao.getByScopeAndType(scopeId, type)

        callback.onSuccess(Venues(venueLastModified, venueList))
    }

    override fun clear() {
        venueDao.deleteAll()
        modifiedAtDao.updateAllVenuesLastModified(defaultModifiedAt)
    }
}
