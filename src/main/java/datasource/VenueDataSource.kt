/*
 * Venue storage: a scope's venues are saved, read, filtered by a type string or deleted together,
 * while a single venue is found by numeric id or by a ref string.
 */
package datasource

import com.brinovo.android.backspin.data.entities.VenueEntity
import com.brinovo.android.backspin.data.entities.Venues

interface VenueDataSource {
    fun getVenue(id: Int, callback: DataCallback<VenueEntity>)
    fun getVenuesByType(scopeId: Int, type: String, callback: DataCallback<Venues>)
    fun saveVenues(scopeId: Int, entities: Venues, callback: CompletionCallback)
    fun getVenue(ref: String, callback: DataCallback<VenueEntity>)
    fun deleteVenues(scopeId: Int)
    fun getVenues(scopeId: Int, callback: DataCallback<Venues>)
    fun clear()
}
