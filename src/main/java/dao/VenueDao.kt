/*
 * Declares venue storage with lookups by scope, by scope and type string, by id, and by ref
 * string. The id and ref lookups may return null.
 */
package dao

import com.brinovo.android.backspin.data.entities.VenueEntity

interface VenueDao : EntityDao<VenueEntity> {

    fun getByScopeAndType(scopeId: Int, type: String): List<VenueEntity>

    fun getById(venueId: Int): VenueEntity?

    fun getByRef(ref: String): VenueEntity?

    fun deleteByScopeId(scopeId: Int)

    fun deleteAll()

    fun insertAll(venues: List<VenueEntity>): LongArray

    fun getByScopeId(scopeId: Int) : List<VenueEntity>
}
