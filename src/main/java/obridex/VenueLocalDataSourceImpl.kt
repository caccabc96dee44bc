package obridex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.network.getDefaultModifiedAt
import com.brinovo.android.backspin.data.entities.ModifiedAtEntity
import com.brinovo.android.backspin.data.entities.VenueEntity
import com.brinovo.android.backspin.data.entities.Venues
import jaina.InsertCallback
import jaina.ResultCallback
import jaina.VenueLocalDataSource
import valvofen.ModifiedAtDao
import valvofen.VenueDao

class VenueLocalDataSourceImpl(
    private val venueDao: VenueDao,
    private val modifiedAtDao: ModifiedAtDao
) : VenueLocalDataSource {

    /**
     * Venues are replaced per scope only when the incoming modifiedAt differs from the stored one.
     * A null stored value always differs, so a first insert proceeds.
     */
    override fun insertVenues(scopeId: Int, entities: Venues, callback: InsertCallback) {

        val venueLastModified = modifiedAtDao.getVenueLastModified(scopeId)
        if (entities.modifiedAt != venueLastModified) {
            venueDao.deleteByScope(scopeId)

            // The scope is already emptied. An empty or failed insert leaves it empty and keeps
            // the old timestamp, so the same data is retried.
            when (venueDao.insertAll(entities.venues).isNotEmpty()) {
                true -> {
                    /**
                     * it will either insert [Venues.modifiedAt] to time stamp table row with
                     * @param [scopeId] or update it if there is already an existing row
                     */
                    val result = modifiedAtDao.insert(ModifiedAtEntity(scopeId, entities.modifiedAt))
                    // -1 means the scope's row already exists, so only its venue column is
                    // updated.
                    if (result == -1L) {
                        modifiedAtDao.setVenueLastModified(scopeId, entities.modifiedAt)
                    }
                    callback.onSuccess()
                }
                false -> callback.onError(DataError.FAIL_TO_INSERT_VENUE)
            }
        } else {
            // modifiedAt is unchanged, so the stored venues are kept and nothing is written.
            callback.onSuccess()
        }
    }

    override fun clearVenues(scopeId: Int) {
        venueDao.deleteByScope(scopeId)
        // Keeps the row with the default value, so the next insert compares against the default
        // and reloads.
        modifiedAtDao.setVenueLastModified(scopeId, getDefaultModifiedAt())
    }

    /**
     * falls back to the default modifiedAt if none is stored for the scope
     * @param scopeId - id of scope
     * */
    override fun getVenues(scopeId: Int, callback: ResultCallback<Venues?>) {
        val venueLastModified = modifiedAtDao.getVenueLastModified(scopeId) ?: getDefaultModifiedAt()
        val venueList = venueDao.getVenues(scopeId)

        callback.onResult(Venues(venueLastModified, venueList))
    }

    /**
     * pass back a [VenueEntity] instance with @param [id]
     * */
    override fun getVenue(id: Int, callback: ResultCallback<VenueEntity?>) {
        val venue: VenueEntity? = venueDao.getVenue(id)

        if (venue != null) {
            callback.onResult(venue)
        } else {
            callback.onError(DataError.NO_LOCAL_VENUE_FOUND)
        }
    }

    override fun getVenueByRef(ref: String, callback: ResultCallback<VenueEntity?>) {
        // No scope is passed to this lookup. A miss reports the same error as getVenue.
        val venue: VenueEntity? = venueDao.getVenueByRef(ref)

        if (venue != null) {
            callback.onResult(venue)
        } else {
            callback.onError(DataError.NO_LOCAL_VENUE_FOUND)
        }
    }

    override fun getVenuesByType(scopeId: Int, type: String, callback: ResultCallback<Venues?>) {
        // The type filter does not affect the timestamp, which stays scope-wide.
        val venueLastModified = modifiedAtDao.getVenueLastModified(scopeId) ?: getDefaultModifiedAt()
        val venueList = venueDao.getVenuesByType(scopeId, type)

        callback.onResult(Venues(venueLastModified, venueList))
    }

    override fun clearAll() {
        venueDao.deleteAll()
        // Resets the venue timestamp for every scope.
        modifiedAtDao.resetVenueLastModified(getDefaultModifiedAt())
    }
}
