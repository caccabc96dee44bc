/*
 * Groups the optional data sets of one scope, such as beacons, levels, venues and offers; each
 * stays null until assigned, so readers must null-check.
 */
package com.brinovo.android.backspin.data.entities

data class RootScopeData(
        var beacons: Beacons? = null,
        var levels: Levels? = null,
        var navigationGraphDTOs: NavigationGraphs? = null,
        var notificationConfigs: NotificationConfigs? = null,
        var venues: Venues? = null,
        var venueOffers: VenueOffers? = null,
        var venueCategories: VenueCategories? = null
)
