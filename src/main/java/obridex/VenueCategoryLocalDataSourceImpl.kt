/*
 * Stores venue categories per scope through VenueCategoryDao, and tracks each scope's category
 * timestamp in the ModifiedAtDao row. saveCategories skips work when the payload timestamp matches
 * the stored one. Otherwise it clears the scope, stamps every category with the scope id, inserts
 * them, and records the new timestamp. Reads return the scope's list with a defaultModifiedAt
 * fallback, or a single category or an error. Delete and clear reset the timestamp along with the
 * rows.
 */
package obridex

import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.network.defaultModifiedAt
import com.brinovo.android.backspin.data.entities.ModifiedAtEntity
import com.brinovo.android.backspin.data.entities.VenueCategories
import com.brinovo.android.backspin.data.entities.VenueCategoryEntity
import datasource.CompletionCallback
import datasource.DataCallback
import datasource.VenueCategoryDataSource
import dao.ModifiedAtDao
import dao.VenueCategoryDao

class VenueCategoryLocalDataSourceImpl(
    private val venueCategoryDao: VenueCategoryDao,
    private val modifiedAtDao: ModifiedAtDao
) : VenueCategoryDataSource {

    override fun saveCategories(scopeId: Int, entities: VenueCategories, callback: CompletionCallback) {

        val modifiedAt = modifiedAtDao.getVenueCategoriesLastModified(scopeId)
        // A stored null never equals a non-null payload timestamp, so the first save for a scope
        // goes through the replace path.
        if (entities.modifiedAt != modifiedAt) {
            venueCategoryDao.deleteByScopeId(scopeId)

            // assign the scope to every category before inserting
            for (venue in entities.venueCategories) {
                // Overwriting scopeId makes the inserted rows carry the same scope that
                // deleteByScopeId just cleared and getCategories later reads by, whatever scope
                // the payload held. This changes the caller's objects in place.
                venue.scopeId = scopeId
            }

            when (venueCategoryDao.insertAll(entities.venueCategories).isNotEmpty()) {
                true -> {
                    /**
                     * it will either insert [VenueCategories.modifiedAt] to time stamp table row with
                     * @param [scopeId] or update it if there is already an existing row
                     */
                    val result =
                        modifiedAtDao.insert(ModifiedAtEntity(scopeId, venueCategoriesLastModified = entities.modifiedAt))
                    if (result == -1L) {
                        modifiedAtDao.updateVenueCategoriesLastModified(scopeId, entities.modifiedAt)
                    }
                    callback.onSuccess()
                }
                // The scope's categories are already deleted and the timestamp is unchanged here,
                // so the next save with the same payload repeats the replace.
                false -> callback.onError(DataError.FAIL_TO_INSERT_VENUE_CATEGORY)
            }
        } else {
            callback.onSuccess()
        }
    }

    /**
     * falls back to the default modifiedAt if none is stored for the scope
     *
     * @param scopeId - id of scope
     * */
    override fun getCategories(scopeId: Int, callback: DataCallback<VenueCategories>) {
        val modifiedAt = modifiedAtDao.getVenueCategoriesLastModified(scopeId)

        val venueCategoryList = venueCategoryDao.getByScopeId(scopeId)
        // An empty list still goes to onSuccess. Only the timestamp gets a fallback.
        callback.onSuccess(VenueCategories(modifiedAt ?: defaultModifiedAt, venueCategoryList))
    }

    override fun deleteCategories(scopeId: Int) {
        venueCategoryDao.deleteByScopeId(scopeId)
        modifiedAtDao.updateVenueCategoriesLastModified(scopeId, defaultModifiedAt)
    }

    override fun getCategory(id: Int, callback: DataCallback<VenueCategoryEntity>) {
        val venueCategory : VenueCategoryEntity? = venueCategoryDao.getById(id)
        if (venueCategory != null) {
            callback.onSuccess(venueCategory)
        } else {
            callback.onError(DataError.NO_LOCAL_VENUE_CATEGORY_FOUND)
        }
    }

    override fun clear() {
        venueCategoryDao.deleteAll()
        // This resets the category timestamp for every scope, matching the deleteAll just above.
        modifiedAtDao.updateAllVenueCategoriesLastModified(defaultModifiedAt)
    }


}
