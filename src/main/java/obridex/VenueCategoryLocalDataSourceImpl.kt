package obridex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.network.getDefaultModifiedAt
import com.brinovo.android.backspin.data.entities.ModifiedAtEntity
import com.brinovo.android.backspin.data.entities.VenueCategories
import com.brinovo.android.backspin.data.entities.VenueCategoryEntity
import jaina.InsertCallback
import jaina.ResultCallback
import jaina.VenueCategoryLocalDataSource
import valvofen.ModifiedAtDao
import valvofen.VenueCategoryDao

class VenueCategoryLocalDataSourceImpl(
    private val venueCategoryDao: VenueCategoryDao,
    private val modifiedAtDao: ModifiedAtDao
) : VenueCategoryLocalDataSource {

    /**
     * Categories are replaced per scope only when the incoming modifiedAt differs from the stored
     * one. With no stored value the replace always runs.
     */
    override fun insertVenueCategories(scopeId: Int, entities: VenueCategories, callback: InsertCallback) {

        val modifiedAt = modifiedAtDao.getVenueCategoryLastModified(scopeId)
        if (entities.modifiedAt != modifiedAt) {
            venueCategoryDao.deleteByScope(scopeId)

            // assign the scope to every category before inserting
            for (venue in entities.venueCategories) {
                // Mutates the caller's entities, so every incoming category gets this scope
                // whatever scopeId it carried.
                venue.scopeId = scopeId
            }

            // Old rows are already deleted. An empty or failed insert leaves the scope empty and
            // keeps the old timestamp, so a retry is not skipped.
            when (venueCategoryDao.insertAll(entities.venueCategories).isNotEmpty()) {
                true -> {
                    /**
                     * it will either insert [VenueCategories.modifiedAt] to time stamp table row with
                     * @param [scopeId] or update it if there is already an existing row
                     */
                    val result =
                        modifiedAtDao.insert(ModifiedAtEntity(scopeId, venueCategories = entities.modifiedAt))
                    // -1 means the scope's row exists, so only its venueCategories column is
                    // updated.
                    if (result == -1L) {
                        modifiedAtDao.setVenueCategoryLastModified(scopeId, entities.modifiedAt)
                    }
                    callback.onSuccess()
                }
                false -> callback.onError(DataError.FAIL_TO_INSERT_VENUE_CATEGORY)
            }
        } else {
            // modifiedAt is unchanged, so the stored categories are left untouched.
            callback.onSuccess()
        }
    }

    /**
     * falls back to the default modifiedAt if none is stored for the scope
     *
     * @param scopeId - id of scope
     * */
    override fun getVenueCategories(scopeId: Int, callback: ResultCallback<VenueCategories?>) {
        val modifiedAt = modifiedAtDao.getVenueCategoryLastModified(scopeId)

        val venueCategoryList = venueCategoryDao.getVenueCategories(scopeId)
        callback.onResult(VenueCategories(modifiedAt ?: getDefaultModifiedAt(), venueCategoryList))
    }

    override fun clearVenueCategories(scopeId: Int) {
        venueCategoryDao.deleteByScope(scopeId)
        // Writes the default rather than deleting the row, so the next insert compares against it
        // and reloads.
        modifiedAtDao.setVenueCategoryLastModified(scopeId, getDefaultModifiedAt())
    }

    override fun getVenueCategory(id: Int, callback: ResultCallback<VenueCategoryEntity?>) {
        val venueCategory : VenueCategoryEntity? = venueCategoryDao.getVenueCategory(id)
        if (venueCategory != null) {
            callback.onResult(venueCategory)
        } else {
            callback.onError(DataError.NO_LOCAL_VENUE_CATEGORY_FOUND)
        }
    }

    override fun clearAll() {
        venueCategoryDao.deleteAll()
        // Resets the category timestamp for every scope.
        modifiedAtDao.resetVenueCategoryLastModified(getDefaultModifiedAt())
    }


}
