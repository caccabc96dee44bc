package datasource

import com.brinovo.android.backspin.data.entities.RootVenueEntity
import com.brinovo.android.backspin.data.entities.RootVenues

interface RootVenueDataSource {
    /**
     * The only synchronous call here. It returns the entity or null directly instead of using a
     * callback.
     */
    fun getRootVenue(scopeId: Int): RootVenueEntity?

    fun getVersion(callback: DataCallback<String>)
    fun saveRootVenues(entities: RootVenues, callback: CompletionCallback)
    fun getRootVenues(callback: DataCallback<RootVenues>)
    fun deleteRootVenues(scopeId: Int)
    fun clear()
}
