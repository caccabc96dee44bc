package obridex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.network.defaultModifiedAt
import com.brinovo.android.backspin.data.entities.ModifiedAtEntity
import com.brinovo.android.backspin.data.entities.VenueOfferEntity
import com.brinovo.android.backspin.data.entities.VenueOffers
import datasource.CompletionCallback
import datasource.DataCallback
import datasource.VenueOfferDataSource
import dao.ModifiedAtDao
import dao.VenueOfferDao

class VenueOfferLocalDataSourceImpl(
    private val venueOfferDao: VenueOfferDao,
    private val modifiedAtDao: ModifiedAtDao
) : VenueOfferDataSource {

    /**
     * Replaces the scope's offers only when the incoming modifiedAt differs from the stored one. A
     * null stored value (no row yet) always differs, so a first insert proceeds.
     */
    override fun saveOffers(scopeId: Int, entities: VenueOffers, callback: CompletionCallback) {

        val modifiedAt = modifiedAtDao.getVenueOffersLastModified(scopeId)
        if (entities.modifiedAt != modifiedAt) {
            /**
             * if the modifiedAt of the new entities is not equal to the one from localDB,
             * then update it in localDB.
             */
            venueOfferDao.deleteByScopeId(scopeId)

            // The scope's old rows are already deleted. If insertAll returns nothing, including
            // for an empty list, the scope stays empty and keeps its old timestamp, so a retry
            // with the same data is not skipped.
            when (venueOfferDao.insertAll(entities.venueOffers).isNotEmpty()) {
                true -> {
                    /**
                     * it will either insert [VenueOffers.modifiedAt] to time stamp table row with
                     * @param [scopeId] or update it if there is already an existing row
                     */
                    val result =
                        modifiedAtDao.insert(ModifiedAtEntity(scopeId, venueOffersLastModified = entities.modifiedAt))
                    // -1 means the scope's row already exists, so only its venueOffers column is
                    // updated.
                    if (result == -1L) {
                        modifiedAtDao.updateVenueOffersLastModified(scopeId, entities.modifiedAt)
                    }
                    callback.onSuccess()
                }
                false -> callback.onError(DataError.FAIL_TO_INSERT_VENUE_OFFER)
            }
        } else {
            // Same modifiedAt, so the stored offers are kept and nothing is written.
            callback.onSuccess()
        }
    }

    /**
     * falls back to the default modifiedAt if none is stored for the scope
     * @param scopeId - id of scope
     * */
    override fun getOffers(scopeId: Int, callback: DataCallback<VenueOffers>) {
        val modifiedAt = modifiedAtDao.getVenueOffersLastModified(scopeId) ?: defaultModifiedAt
        val venueOfferList = venueOfferDao.getByScopeId(scopeId)
        callback.onSuccess(VenueOffers(modifiedAt, venueOfferList))
    }

    /**
     * pass back a [VenueOfferEntity] instance with @param [id]
     *
     * @param id - identification of [VenueOfferEntity]
     * */
    override fun getOffer(id: Int, callback: DataCallback<VenueOfferEntity>) {
        val venueOffer: VenueOfferEntity? = venueOfferDao.getById(id)
        if (venueOffer != null) {
            callback.onSuccess(venueOffer)
        } else {
            callback.onError(DataError.NO_LOCAL_VENUE_OFFER_FOUND)
        }
    }

    override fun getOffersByType(scopeId: Int, type: String, callback: DataCallback<VenueOffers>) {
        // Filtering by type leaves the timestamp scope-wide.
        val modifiedAt = modifiedAtDao.getVenueOffersLastModified(scopeId) ?: defaultModifiedAt
        val venueOfferList = venueOfferDao.getByScopeAndType(scopeId, type)
        callback.onSuccess(VenueOffers(modifiedAt, venueOfferList))
    }

    override fun clear() {
        venueOfferDao.deleteAll()
        modifiedAtDao.updateAllVenueOffersLastModified(defaultModifiedAt)
    }

    override fun deleteOffers(scopeId: Int) {
        venueOfferDao.deleteByScopeId(scopeId)
        // Writing the default keeps the row, so the next insert compares against the default and
        // reloads any data that differs.
        modifiedAtDao.updateVenueOffersLastModified(scopeId, defaultModifiedAt)
    }
}
