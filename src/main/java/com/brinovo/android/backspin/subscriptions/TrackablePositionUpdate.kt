/*
 * Holds one trackable's tracking event as Gson reads it and exposes it through the TrackingEvent
 * getters. Position and intersected venues are rebuilt on each call from the raw fields, and
 * venues are loaded lazily through the injected loadVenueFunction.
 */
package com.brinovo.android.backspin.subscriptions

import com.brinovo.android.backspin.common.model.LoadableObjectReference
import com.brinovo.android.backspin.common.model.LoadableObjectReferenceImpl
import com.brinovo.android.backspin.common.model.ObjectReference
import com.brinovo.android.backspin.common.model.ObjectReferenceImpl
import com.brinovo.android.backspin.common.model.position.IndoorLocation
import com.brinovo.android.backspin.common.model.venue.Venue
import com.google.gson.annotations.SerializedName

class TrackablePositionUpdate(
    val loadVenueFunction: (ObjectReference) -> Venue,
    @SerializedName("id") val id: String = "",
    @SerializedName("timestamp") val date: String = "",
    @SerializedName("state") val state: String = "NOT_AVAILABLE",
    @SerializedName("zones") val venueIds: List<String>? = null,
    @SerializedName("position") val rawPosition: Array<Double>? = null,
    @SerializedName("levelNr") val levelNr: Int? = null
) : TrackingEvent {
    /**
     * Index 1 goes first and index 0 second, so [8.5, 47.3] becomes IndoorLocation(47.3, 8.5,
     * levelNr); levelNr must be set whenever a position is present.
     */
    override fun getPosition(): IndoorLocation? =
        rawPosition?.let { IndoorLocation(it[1], it[0], levelNr!!) }
    override fun getIntersectedVenues(): List<LoadableObjectReference<Venue>> =
        venueIds?.map { venueId ->
            object : LoadableObjectReferenceImpl<Venue>(venueId) {
                // Each venue is fetched only when load is called, passing this reference to the
                // loader.
                override fun load() = loadVenueFunction(this)
            }
        }?.toList() ?: listOf()

    override fun getTrackingState(): String = state
    override fun getTimestamp(): String = date
    override fun getTrackable(): ObjectReferenceImpl = ObjectReferenceImpl(id)
}
