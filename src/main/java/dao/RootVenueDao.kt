/*
 * Declares root venue storage. The single lookup takes the venue's own scope id and may return
 * null, while deleteByScopeId takes a scope id.
 */
package dao

import com.brinovo.android.backspin.data.entities.RootVenueEntity

interface RootVenueDao : EntityDao<RootVenueEntity> {
    fun deleteByScopeId(scopeId: Int)

    fun insertAll(venues: List<RootVenueEntity>): LongArray

    fun deleteAll()

    fun getByOwnScopeId(ownScopeId: Int): RootVenueEntity?

    fun getAll(): List<RootVenueEntity>
}
