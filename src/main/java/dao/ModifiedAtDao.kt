/*
 * Declares per-scope last-modified markers, held as Strings, for seven kinds of data: beacons,
 * levels, navigation graphs, notification configs, venues, venue offers and venue categories. The
 * whole entity for a scope can be inserted or read back, and read returns null when nothing is
 * stored. Each kind can also be read or updated one marker at a time, either for a single scope or
 * for every scope at once.
 */
package dao

import com.brinovo.android.backspin.data.entities.ModifiedAtEntity

interface ModifiedAtDao : EntityDao<ModifiedAtEntity> {

    /**
     * Overrides EntityDao.insert only to give the parameter its own name; the signature and Long
     * result are unchanged.
     */
    override fun insert(modifiedAtEntity: ModifiedAtEntity): Long

    fun getModifiedAt(scopeId: Int): ModifiedAtEntity?

    /**
     * Each kind has a getter, a setter for one scope and a setter for all scopes; the getters
     * return null for a scope that has no stored value.
     */
    fun getBeaconsLastModified(scopeId: Int): String?

    fun updateBeaconsLastModified(scopeId: Int, moreRecentModifiedAt: String)

    /**
     * Takes no scope id, so one call sets the same beacon marker for every scope. The other
     * updateAll methods follow the same shape for their own kinds.
     */
    fun updateAllBeaconsLastModified(moreRecentModifiedAt: String)

    fun getLevelsLastModified(scopeId: Int): String?

    fun updateLevelsLastModified(scopeId: Int, moreRecentModifiedAt: String)

    fun updateAllLevelsLastModified(moreRecentModifiedAt: String)

    fun getNavigationGraphsLastModified(scopeId: Int): String?

    fun updateNavigationGraphsLastModified(scopeId: Int, moreRecentModifiedAt: String)

    fun updateAllNavigationGraphsLastModified(moreRecentModifiedAt: String)

    fun getNotificationConfigsLastModified(scopeId: Int): String?

    fun updateNotificationConfigsLastModified(scopeId: Int, moreRecentModifiedAt: String)

    fun updateAllNotificationConfigsLastModified(moreRecentModifiedAt: String)

    fun getVenuesLastModified(scopeId: Int): String?

    fun updateVenuesLastModified(scopeId: Int, moreRecentModifiedAt: String)

    fun updateAllVenuesLastModified(moreRecentModifiedAt: String)

    fun getVenueOffersLastModified(scopeId: Int): String?

    fun updateVenueOffersLastModified(scopeId: Int, moreRecentModifiedAt: String)

    fun updateAllVenueOffersLastModified(moreRecentModifiedAt: String)

    fun getVenueCategoriesLastModified(scopeId: Int): String?

    fun updateVenueCategoriesLastModified(scopeId: Int, moreRecentModifiedAt: String)

    fun updateAllVenueCategoriesLastModified(moreRecentModifiedAt: String)
}
