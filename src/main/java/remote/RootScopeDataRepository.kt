/*
 * Fetches the data for one root scope over HTTP and hands the parsed RootScopeData to a callback.
 * The caller passes last-modified values and a list of members to skip. These become request
 * headers that the request helper receives along with the scope id.
 */
package remote

import com.brinovo.android.backspin.common.config.RootVenueMembers
import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.network.NetworkHelpers
import com.brinovo.android.backspin.data.entities.ModifiedAtEntity
import com.brinovo.android.backspin.data.entities.RootScopeData
import com.google.gson.Gson

import datasource.DataCallback
import datasource.RootScopeSource

import okhttp3.OkHttpClient

/**
 * Repository to get Root Scope Data.
 */
internal class RootScopeDataRepository(
        private val clientBuilder: OkHttpClient.Builder,
        private val gson: Gson
) : RootScopeSource {

    /**
     * Errors are mapped as in app registration: exceptions and error responses both become
     * SERVER_REQUEST_FAILED, not-authorized becomes NOT_AUTHORIZED. A successful body is parsed
     * straight from its character stream.
     */
    override fun fetchRootScope(scopeId: Int, modifiedAtEntity: ModifiedAtEntity, membersToIgnore: List<RootVenueMembers>, callback: DataCallback<RootScopeData>) {
        val request = NetworkHelpers.buildRootScopeDataRequest(gson, scopeId, buildHeaders(modifiedAtEntity, membersToIgnore))
        NetworkHelpers.executeRequest(clientBuilder.build(), request,
                onException = {
                    callback.onError(DataError.SERVER_REQUEST_FAILED)
                },
                onResponseError = {
                    callback.onError(DataError.SERVER_REQUEST_FAILED)
                },
                onNotAuthorized = {
                    callback.onError(DataError.NOT_AUTHORIZED)
                },
                onResponse = { response ->
                    val reader = response.charStream()
                    val rootScopeData = gson.fromJson<RootScopeData>(reader, RootScopeData::class.java)
                    callback.onSuccess(rootScopeData)
                })
    }

    /**
     * Adds one header per member type that is not ignored, seven at most, each carrying that
     * member's last-modified string. An empty ignore list yields all seven. Ignoring OFFERS and
     * BEACONS leaves five: Level, NavigationGraph, NotificationConfig, VenueCategory and Venue.
     * Repeated entries in the ignore list change nothing, since only contains() is checked.
     */
    private fun buildHeaders(latestModifieds: ModifiedAtEntity, membersToIgnore: List<RootVenueMembers>): Map<String, String> {
        val headers = mutableMapOf<String, String>()
        if (!membersToIgnore.contains(RootVenueMembers.BEACONS)) {
            headers["Beacon"] = latestModifieds.beaconsLastModified
        }
        if (!membersToIgnore.contains(RootVenueMembers.LEVELS)) {
            headers["Level"] = latestModifieds.levelsLastModified
        }
        if (!membersToIgnore.contains(RootVenueMembers.NAVIGATION_GRAPH)) {
            headers["NavigationGraph"] = latestModifieds.navigationGraphsLastModified
        }
        if (!membersToIgnore.contains(RootVenueMembers.NOTIFICATIONS)) {
            headers["NotificationConfig"] = latestModifieds.notificationConfigsLastModified
        }
        if (!membersToIgnore.contains(RootVenueMembers.VENUE_CATEGORIES)) {
            headers["VenueCategory"] = latestModifieds.venueCategoriesLastModified
        }
        if (!membersToIgnore.contains(RootVenueMembers.VENUES)) {
            headers["Venue"] = latestModifieds.venuesLastModified
        }
        if (!membersToIgnore.contains(RootVenueMembers.OFFERS)) {
            headers["VenueOffer"] = latestModifieds.venueOffersLastModified
        }
        // If all seven members are ignored, the map is empty and the request carries none of these
        // headers.
        return headers
    }

}
