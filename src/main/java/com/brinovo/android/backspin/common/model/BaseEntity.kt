/*
 * Extension functions that walk freshly loaded model trees and set each child's parent reference,
 * so code holding a child object can navigate upward. Each function descends from the receiver
 * through its nested collections and assigns the receiver or the enclosing element as parent,
 * level by level. The navigation graph pass also copies each region's scopeId down to its
 * barriers, navigation points and detailed neighbours. Nothing is created or removed; only fields
 * on the existing objects are overwritten, so a later call sets the same references again.
 */
package com.brinovo.android.backspin.common.model

import com.brinovo.android.backspin.common.model.navigation.Barrier
import com.brinovo.android.backspin.common.model.navigation.BarrierPoint
import com.brinovo.android.backspin.common.model.navigation.NavigationGraph
import com.brinovo.android.backspin.common.model.navigation.NavigationPoint
import com.brinovo.android.backspin.common.model.navigation.NavigationPointNeighbourDetail
import com.brinovo.android.backspin.common.model.navigation.Region
import com.brinovo.android.backspin.common.model.navigation.RegionNeighbourLink
import com.brinovo.android.backspin.common.model.notification.NotificationConfig
import com.brinovo.android.backspin.common.model.notification.NotificationConfigBeaconLink
import com.brinovo.android.backspin.common.model.notification.NotificationConfigVenueLink
import com.brinovo.android.backspin.common.model.notification.NotificationLocation
import com.brinovo.android.backspin.common.model.notification.NotificationLocationGeoPoint
import com.brinovo.android.backspin.common.model.venue.TypedGeoPoint
import com.brinovo.android.backspin.common.model.venue.Venue
import com.brinovo.android.backspin.common.model.venue.VenueCategoryLink
import com.brinovo.android.backspin.common.model.venue.VenueLocation
import com.brinovo.android.backspin.common.model.venue.VenueLocationGeoPoint
import com.brinovo.android.backspin.common.model.venue.VenueOffer
import com.brinovo.android.backspin.common.model.venue.VenueOfferLink

/**
 * Resolves back links and back references of / in a venue.
 */
fun Venue.resolveBackLinks() {
    // Inside this with block `this` is the collection, so the venue itself has to be named as
    // this@resolveBackLinks.
    with(venueLocations) {
        // set reverse properties
        forEach { venueLocation ->
            venueLocation.parentVenue = this@resolveBackLinks

            with(venueLocation) {
                // A location without a center is skipped by the safe call.
                center?.parentVenueLocation = this
                geoPoints.forEach { geoPoint ->
                    geoPoint.parentVenueLocation = this
                }
                typedGeoPoints.forEach { typedGeoPoint ->
                    typedGeoPoint.parentVenueLocation = this
                    // The nested geo point also points at the location, not at its typed wrapper.
                    typedGeoPoint.geoPoint.parentVenueLocation = this
                }
            }
        }
    }

    // Outside the with block `this` is the venue again.
    venueCategoryLinks.forEach { it.parent = this }
}

/**
 * Resolves back links and back references of / in a venue offer.
 */
fun VenueOffer.resolveBackLinks() {
    venueOfferLinks.forEach { it.parent = this }
}

/**
 * Resolves back links and back references of / in a navigation graph.
 */
fun NavigationGraph.resolveBackLinks() {
    regions.forEach { region ->
        region.parentNavigationGraph = this

        with(region) {
            // The level link's parent is the region, not the graph.
            levelLink.parent = region
            barriers.forEach { barrier ->
                with(barrier) {
                    // Barriers take their scope id from the region, overwriting any value they
                    // were loaded with.
                    this.scopeId = region.scopeId
                    this.parentRegion = region

                    barrierPoints.forEach {
                        // Here `this` is the barrier from the enclosing with, not the region.
                        it.parentBarrier = this
                    }
                }
            }

            navigationPoints.forEach { navigationPoint ->
                with(navigationPoint) {
                    scopeId = region.scopeId
                    parentRegion = region

                    // Each detail gets the region's scope id and the navigation point as parent,
                    // and its neighbour object points back at the detail, which gives two levels
                    // of back reference.
                    detailedNeighbours.forEach {
                        it.scopeId = region.scopeId
                        it.parent = this
                        it.neighbour.parent = it
                    }
                }
            }
            // Region neighbour links point at the region.
            neighbours.forEach { it.parent = region }
        }
    }
}

/**
 * Resolves back links and back references of / in a notification config.
 */
fun NotificationConfig.resolveBackLinks() {
    beaconLinks.forEach { notificationLink -> notificationLink.parent = this }
    venueLinks.forEach { notificationVenueLink -> notificationVenueLink.parent = this }
    // A config without an offer link is skipped.
    offerLink?.parent = this

    locations.forEach { notificationLocation ->
        with(notificationLocation) {
            // The qualified label is required because plain `this` here is the notification
            // location.
            parent = this@resolveBackLinks
            polygon.forEach { notificationLocationPolygonPoint ->
                notificationLocationPolygonPoint.setParent(this)
            }
        }
    }

}
