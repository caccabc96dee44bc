/*
 * Declares venue category storage: a list and a delete by scope id, a nullable lookup by id, a
 * bulk insert, and a delete-all.
 */
package dao

import com.brinovo.android.backspin.data.entities.VenueCategoryEntity

interface VenueCategoryDao : EntityDao<VenueCategoryEntity> {

    fun getByScopeId(scopeId: Int): List<VenueCategoryEntity>

    fun deleteAll()

    fun insertAll(venueCategories: List<VenueCategoryEntity>): LongArray

    fun deleteByScopeId(scopeId: Int)

    fun getById(venueCategoryId: Int): VenueCategoryEntity?
}
