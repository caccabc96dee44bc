/*
 * Lists the root members of venue data, pairing each member's string key with a model class;
 * declaration order sets the order of RootVenueMembers.values().
 */
package com.brinovo.android.backspin.common.config

import com.brinovo.android.backspin.common.model.Beacon
import com.brinovo.android.backspin.common.model.navigation.Level
import com.brinovo.android.backspin.common.model.navigation.NavigationGraph
import com.brinovo.android.backspin.common.model.notification.NotificationConfig
import com.brinovo.android.backspin.common.model.venue.Venue
import com.brinovo.android.backspin.common.model.venue.VenueCategory
import com.brinovo.android.backspin.common.model.venue.VenueOffer

/**
 * clazz is what getMembersToIgnoreFromLoadingConfig passes to isTypeOfInterest when deciding which
 * members to skip.
 */
enum class RootVenueMembers(val member : String, val clazz : Class<*>){
    BEACONS("beacons", Beacon::class.java),
    LEVELS("levels", Level::class.java),
    VENUE_CATEGORIES("venueCategories", VenueCategory::class.java),
    VENUES("venues", Venue::class.java),
    OFFERS("offers", VenueOffer::class.java),
    NOTIFICATIONS("notifications", NotificationConfig::class.java),
    NAVIGATION_GRAPH("navigationGraph", NavigationGraph::class.java)
    ;
}
