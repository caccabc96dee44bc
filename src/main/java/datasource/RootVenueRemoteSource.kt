/*
 * Fetches root venues through a callback, passing a lastModified string along.
 */
package datasource

import com.brinovo.android.backspin.data.entities.RootVenues

interface RootVenueRemoteSource {
    fun fetchRootVenues(lastModified: String, callback: DataCallback<RootVenues>)
}
