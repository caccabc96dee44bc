/*
 * Venue category storage: a scope's categories are saved, read and deleted together, and
 * getCategory finds one by id; clear takes no scope.
 */
package datasource

import com.brinovo.android.backspin.data.entities.VenueCategories
import com.brinovo.android.backspin.data.entities.VenueCategoryEntity

interface VenueCategoryDataSource {
    fun getCategory(id: Int, callback: DataCallback<VenueCategoryEntity>)
    fun saveCategories(scopeId: Int, entities: VenueCategories, callback: CompletionCallback)
    fun getCategories(scopeId: Int, callback: DataCallback<VenueCategories>)
    fun deleteCategories(scopeId: Int)
    fun clear()
}
