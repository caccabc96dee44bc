package dao

import com.brinovo.android.backspin.data.entities.ModifiedAtEntity

/**
 * Holds last-modified strings per scope, with one getter and setter pair for each data kind.
 */
interface ModifiedAtDao : EntityDao<ModifiedAtEntity> {

    /**
     * Overridden only to rename the parameter; the contract of EntityDao.insert is unchanged.
     */
    override fun insert(modifiedAtEntity: ModifiedAtEntity): Long

    /**
     * The nullable return means callers must handle a scope that has no stored value.
     */
    fun getAssetLastModified(scopeId: Int): String?

    fun getVenueCategoryLastModified(scopeId: Int): String?

    fun getVenueOfferLastModified(scopeId: Int): String?

    fun getRootVenueLastModified(scopeId: Int): String?

    fun getNotificationConfigLastModified(scopeId: Int): String?

    fun getBeaconLastModified(scopeId: Int): String?

    fun getLevelLastModified(scopeId: Int): String?

    fun getModifiedAt(scopeId: Int): ModifiedAtEntity?

    fun setRootVenueLastModified(scopeId: Int, lastModified: String)

    /**
     * Each setter comes in two overloads, one taking a scopeId and one without.
     */
    fun setRootVenueLastModified(lastModified: String)

    fun setVenueLastModified(scopeId: Int, lastModified: String)

    fun setVenueLastModified(lastModified: String)

    fun setAssetLastModified(scopeId: Int, lastModified: String)

    fun setAssetLastModified(lastModified: String)

    fun setVenueCategoryLastModified(scopeId: Int, lastModified: String)

    fun setVenueCategoryLastModified(lastModified: String)

    fun setVenueOfferLastModified(scopeId: Int, lastModified: String)

    fun setVenueOfferLastModified(lastModified: String)

    fun setBeaconLastModified(scopeId: Int, lastModified: String)

    fun setBeaconLastModified(lastModified: String)

    fun setNotificationConfigLastModified(scopeId: Int, lastModified: String)

    fun setNotificationConfigLastModified(lastModified: String)

}
