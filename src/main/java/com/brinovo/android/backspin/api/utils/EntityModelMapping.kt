/*
 * Turns the data-layer entities for a root scope into the shared model objects.
 * `RootScopeData.toModel` is the entry point for a full scope: it hands each of its seven sections
 * to the matching element mapper. The `serverUrl` is passed only to models that carry relative
 * image, logo or tile URLs. Objects that refer to other objects get link objects, each holding the
 * target id as a string, a fixed type name and a scope id, instead of nested copies. Venues, venue
 * offers, navigation graphs and notification configs then call `resolveBackLinks` on the finished
 * model. No state is kept between calls, and each call builds new model objects.
 */
package com.brinovo.android.backspin.api.utils

import com.brinovo.android.backspin.common.model.resolveBackLinks
import com.brinovo.android.backspin.common.model.Beacon
import com.brinovo.android.backspin.common.model.CryptoV2Key
import com.brinovo.android.backspin.common.model.CryptoV2KeyContainer
import com.brinovo.android.backspin.common.model.navigation.Barrier
import com.brinovo.android.backspin.common.model.navigation.BarrierPoint
import com.brinovo.android.backspin.common.model.navigation.Level
import com.brinovo.android.backspin.common.model.navigation.LevelPlan
import com.brinovo.android.backspin.common.model.navigation.NavigationGraph
import com.brinovo.android.backspin.common.model.navigation.NavigationPoint
import com.brinovo.android.backspin.common.model.navigation.NavigationPointNeighbourDetail
import com.brinovo.android.backspin.common.model.navigation.NavigationPointNeighbourDetailLink
import com.brinovo.android.backspin.common.model.navigation.NavigationPointNeighbourLink
import com.brinovo.android.backspin.common.model.navigation.Region
import com.brinovo.android.backspin.common.model.navigation.RegionLevelLink
import com.brinovo.android.backspin.common.model.navigation.RegionNeighbourLink
import com.brinovo.android.backspin.common.model.notification.NotificationConfig
import com.brinovo.android.backspin.common.model.notification.NotificationConfigBeaconLink
import com.brinovo.android.backspin.common.model.notification.NotificationConfigVenueLink
import com.brinovo.android.backspin.common.model.notification.NotificationConfigVenueOfferLink
import com.brinovo.android.backspin.common.model.notification.NotificationLocation
import com.brinovo.android.backspin.common.model.notification.NotificationLocationGeoPoint
import com.brinovo.android.backspin.common.model.venue.RootScopeData
import com.brinovo.android.backspin.common.model.venue.RootVenue
import com.brinovo.android.backspin.common.model.venue.TypedGeoPoint
import com.brinovo.android.backspin.common.model.venue.Venue
import com.brinovo.android.backspin.common.model.venue.VenueCategory
import com.brinovo.android.backspin.common.model.venue.VenueCategoryLink
import com.brinovo.android.backspin.common.model.venue.VenueLocation
import com.brinovo.android.backspin.common.model.venue.VenueLocationGeoPoint
import com.brinovo.android.backspin.common.model.venue.VenueOffer
import com.brinovo.android.backspin.common.model.venue.VenueOfferLink
import com.brinovo.android.backspin.common.model.venue.VenueTimeRange
import com.brinovo.android.backspin.data.entities.BeaconEntity
import com.brinovo.android.backspin.data.entities.Beacons
import com.brinovo.android.backspin.data.entities.CryptoV2KeyContainerEntity
import com.brinovo.android.backspin.data.entities.DetailedNeighbour
import com.brinovo.android.backspin.data.entities.LevelEntity
import com.brinovo.android.backspin.data.entities.LevelPlanEntity
import com.brinovo.android.backspin.data.entities.Levels
import com.brinovo.android.backspin.data.entities.NavigationGraphEntity
import com.brinovo.android.backspin.data.entities.NavigationGraphs
import com.brinovo.android.backspin.data.entities.NavigationRegion
import com.brinovo.android.backspin.data.entities.NotificationConfigEntity
import com.brinovo.android.backspin.data.entities.NotificationConfigs
import com.brinovo.android.backspin.data.entities.RootVenueEntity
import com.brinovo.android.backspin.data.entities.RootVenues
import com.brinovo.android.backspin.data.entities.VenueCategories
import com.brinovo.android.backspin.data.entities.VenueCategoryEntity
import com.brinovo.android.backspin.data.entities.VenueEntity
import com.brinovo.android.backspin.data.entities.VenueLocationEntity
import com.brinovo.android.backspin.data.entities.VenueOfferEntity
import com.brinovo.android.backspin.data.entities.VenueOffers
import com.brinovo.android.backspin.data.entities.VenueTimeRangeEntity
import com.brinovo.android.backspin.data.entities.Venues

/**
 * Every root venue gets the same `serverUrl`, and the list keeps the order the entity list has.
 */
internal fun RootVenues.toModel(serverUrl: String) = rootVenues.map { it.toModel(serverUrl) }

/**
 * The arguments are positional, so their order must match the `RootVenue` constructor; swapping
 * two values of the same type would still compile.
 */
internal fun RootVenueEntity.toModel(serverUrl: String) = RootVenue(
    serverUrl,
    id,
    modifiedAt,
    name,
    description,
    venueType,
    ownScopeId,
    relativeImageUrl,
    relativeLogoUrl,
    customFields)

/**
 * The receiver is written with its full package name because the model `RootScopeData` is imported
 * under the same simple name.
 */
internal fun com.brinovo.android.backspin.data.entities.RootScopeData.toModel(serverUrl: String): RootScopeData {

    // The timestamps of all seven sections are copied before any items are added, so each model
    // section carries its source section's `modifiedAt`.
    val scopeData = RootScopeData().apply {

        // The safe call means a section missing from the entity leaves that model's `modifiedAt`
        // null instead of throwing.
        beacons.modifiedAt = this@toModel.beacons?.modifiedAt
        levels.modifiedAt = this@toModel.levels?.modifiedAt
        // The source field here is `navigationGraphDTOs`, while the other six sections use the
        // same name on both sides.
        navigationGraphs.modifiedAt = this@toModel.navigationGraphDTOs?.modifiedAt
        notificationConfigs.modifiedAt = this@toModel.notificationConfigs?.modifiedAt
        venueCategories.modifiedAt = this@toModel.venueCategories?.modifiedAt
        venues.modifiedAt = this@toModel.venues?.modifiedAt
        venueOffers.modifiedAt = this@toModel.venueOffers?.modifiedAt
    }

    // A missing section, or a section with a null list, adds nothing. Otherwise items are appended
    // in source order, and duplicates are kept as they come.
    this.beacons?.beacons?.let {
        it.forEach {
            scopeData.beacons.items.add(it.toModel())
        }
    }
    this.levels?.levels?.let {
        it.forEach {
            // Levels, venue categories, venues and venue offers need `serverUrl` for their
            // relative URLs; beacons, navigation graphs and notification configs are mapped
            // without it.
            scopeData.levels.items.add(it.toModel(serverUrl))
        }
    }
    this.navigationGraphDTOs?.navigationGraphs?.let {
        it.forEach {
            scopeData.navigationGraphs.items.add(it.toModel())
        }
    }
    this.notificationConfigs?.notificationConfigs?.let {
        it.forEach {
            scopeData.notificationConfigs.items.add(it.toModel())
        }
    }
    this.venueCategories?.venueCategories?.let {
        it.forEach {
            scopeData.venueCategories.items.add(it.toModel(serverUrl))
        }
    }
    this.venues?.venues?.let {
        it.forEach {
            scopeData.venues.items.add(it.toModel(serverUrl))
        }
    }
    this.venueOffers?.venueOffers?.let {
        it.forEach {
            scopeData.venueOffers.items.add(it.toModel(serverUrl))
        }
    }
    return scopeData
}

internal fun Beacons.toModel(): List<Beacon> = beacons.map { it.toModel() }

/**
 * Fields are copied one by one; only the entity's `navigation` flag changes name, becoming
 * `isNavigation`.
 */
internal fun BeaconEntity.toModel(): Beacon =
    Beacon().apply {
        id = this@toModel.id
        modifiedAt = this@toModel.modifiedAt
        scopeId = this@toModel.scopeId
        levelNumber = this@toModel.levelNumber
        major = this@toModel.major
        minor = this@toModel.minor
        name = this@toModel.name
        uuid = this@toModel.uuid
        latitude = this@toModel.latitude
        longitude = this@toModel.longitude
        txPower = this@toModel.txPower
        // The `crypto` value is assigned as it is, with no mapping step.
        crypto = this@toModel.crypto
        isNavigation = this@toModel.navigation
    }

internal fun Levels.toModel(serverUrl: String): List<Level> = levels.map { it.toModel(serverUrl) }

/**
 * `levelPlanDTO` is optional, so a level without a plan gets a null plan instead of failing.
 */
internal fun LevelEntity.toModel(serverUrl: String) =
    Level(
        this@toModel.id,
        scopeId,
        modifiedAt,
        levelNumber,
        levelPlanDTO?.toModel(serverUrl),
        levelName,
        levelDescription
    )

/**
 * The positional order must match the `LevelPlan` constructor: the two corner coordinate pairs and
 * then the zoom range minimum before the maximum.
 */
internal fun LevelPlanEntity.toModel(serverUrl: String) =
    LevelPlan(
        serverUrl,
        id,
        modifiedAt,
        rotationInDegrees,
        northEastLatitude,
        northEastLongitude,
        southWestLatitude,
        southWestLongitude,
        relativeImageUrl,
        relativeTilesUrl,
        tilesZoomRangeMin,
        tilesZoomRangeMax
    )

internal fun VenueCategories.toModel(serverUrl: String) = venueCategories.map { it.toModel(serverUrl) }

/**
 * `serverUrl` goes first so the category can resolve its relative image and logo URLs.
 */
internal fun VenueCategoryEntity.toModel(serverUrl: String) = VenueCategory(
    serverUrl,
    id,
    scopeId,
    name,
    description,
    relativeImageUrl,
    relativeLogoUrl
)

internal fun Venues.toModel(serverUrl: String): List<Venue> = venues.map { it.toModel(serverUrl) }

/**
 * Categories are not embedded. Each becomes a link built from its id, "VenueCategory" and the
 * venue's own scopeId, so category 42 on a venue in scope 7 gives ("42", "VenueCategory", 7).
 * `resolveBackLinks` runs only after the locations and links are in place.
 */
internal fun VenueEntity.toModel(serverUrl: String): Venue =
    Venue(
        serverUrl,
        id,
        identity,
        scopeId,
        modifiedAt,
        name,
        description,
        venueType,
        url,
        relativeImageUrl,
        relativeLogoUrl,
        venueLocations.map { it.toModel() },
        categories.map { VenueCategoryLink(it.id.toString(), "VenueCategory", scopeId) },
        customFields
    ).apply { resolveBackLinks() }

/**
 * Polygon points keep only latitude and longitude; typed points go through the mapper below.
 */
internal fun VenueLocationEntity.toModel() =
    VenueLocation(
        id,
        modifiedAt,
        levelNumber,
        indoor,
        description,
        name,
        polygon.map { VenueLocationGeoPoint(it.latitude, it.longitude) },
        typedGeoPoints.map { it.toModel() }
    )

/**
 * The full package name tells the entity type apart from the imported model `TypedGeoPoint`.
 */
internal fun com.brinovo.android.backspin.data.entities.TypedGeoPoint.toModel() = TypedGeoPoint(
    pointCategory,
    VenueLocationGeoPoint(
        geoPoint.latitude,
        geoPoint.longitude
    )
)

/**
 * The four hour and minute fields are copied unchanged into a new `VenueTimeRange`.
 */
internal fun VenueTimeRangeEntity.toModel() = VenueTimeRange().apply {
    hourFrom = this@toModel.hourFrom
    hourUntil = this@toModel.hourUntil
    minuteFrom = this@toModel.minuteFrom
    minuteUntil = this@toModel.minuteUntil
}

internal fun VenueOffers.toModel(serverUrl: String): List<VenueOffer> = venueOffers.map { it.toModel(serverUrl) }

/**
 * Linked venues become links of type "Venue" in the offer's scope, and `resolveBackLinks` runs on
 * the finished offer.
 */
internal fun VenueOfferEntity.toModel(serverUrl: String): VenueOffer =
    VenueOffer(
        serverUrl,
        id,
        scopeId,
        modifiedAt,
        name,
        description,
        offerType,
        relativeImageUrl,
        activeFrom,
        activeUntil,
        url,
        venues.map { VenueOfferLink(it.id.toString(), "Venue", scopeId) },
        customFields
    ).apply { resolveBackLinks() }

internal fun NavigationGraphs.toModel(): List<NavigationGraph> = navigationGraphs.map { it.toModel() }

/**
 * The regions are added in the first `apply` and `resolveBackLinks` is called in the second, so
 * back-link resolution already sees every mapped region.
 */
internal fun NavigationGraphEntity.toModel() =
    NavigationGraph().apply {
        id = this@toModel.id
        scopeId = this@toModel.scopeId
        modifiedAt = this@toModel.modifiedAt
        regions += this@toModel.regions.map { it.toModel() }
    }.apply { resolveBackLinks() }

/**
 * The region's level becomes a `RegionLevelLink` holding the level id as a string. Barriers,
 * navigation points and neighbours are added in source order.
 */
internal fun NavigationRegion.toModel() =
    Region().apply {
        id = this@toModel.id
        scopeId = this@toModel.scopeId
        modifiedAt = this@toModel.modifiedAt
        name = this@toModel.name
        levelLink = RegionLevelLink(this@toModel.level.id.toString(), "Level", this@toModel.scopeId)
        northEastLatitude = this@toModel.northEastLatitude
        northEastLongitude = this@toModel.northEastLongitude
        southWestLatitude = this@toModel.southWestLatitude
        southWestLongitude = this@toModel.southWestLongitude

        this@toModel.barriers.forEach {
            barriers.add(it.toModel())
        }

        this@toModel.navigationPoints.forEach {
            navigationPoints.add(it.toModel())
        }

        // Neighbouring regions are stored as links of type "Region" in this region's scope, not as
        // nested regions.
        this@toModel.neighbours.forEach { neighbourLink ->
            neighbours.add(RegionNeighbourLink(neighbourLink.id.toString(), "Region", this@toModel.scopeId))
        }

    }

/**
 * Named arguments tie each value to its parameter; each barrier point keeps its own id and
 * timestamp along with its coordinates.
 */
internal fun com.brinovo.android.backspin.data.entities.Barrier.toModel(): Barrier =

    Barrier(
        id = this.id,
        modifiedAt = this.modifiedAt,
        barrierType = this.barrierType,
        strength = this.strength,
        barrierPoints = this.barrierPoints.map { barrierPoint ->
            BarrierPoint(barrierPoint.id, barrierPoint.modifiedAt, barrierPoint.latitude, barrierPoint.longitude)
        }
    )

/**
 * Inside `apply`, `scopeId` refers to the model's property. It must be assigned before the
 * neighbour loops, because both loops read it for their links.
 */
internal fun com.brinovo.android.backspin.data.entities.NavigationPoint.toModel() =
    NavigationPoint().apply {
        id = this@toModel.id
        scopeId = this@toModel.scopeId
        modifiedAt = this@toModel.modifiedAt
        latitude = this@toModel.latitude
        longitude = this@toModel.longitude
        this@toModel.neighbours.forEach {
            // Plain neighbours become links of type "NavigationPoint" in this point's scope.
            neighbourLinks.add(NavigationPointNeighbourLink(it.id.toString(), "NavigationPoint", scopeId))
        }

        this@toModel.detailedNeighbours.forEach {
            // Detailed neighbours receive the point's scope, because the `DetailedNeighbour`
            // mapper takes its scope id from its caller.
            detailedNeighbours.add(it.toModel(scopeId))
        }
    }

/**
 * The given `scopeId` is used for both the detail and its inner link to the neighbouring point,
 * whose id is turned into a string.
 */
internal fun DetailedNeighbour.toModel(scopeId: Int) =
    NavigationPointNeighbourDetail(
        id,
        scopeId,
        neighbourType,
        distance,
        weight,
        barrierFree,
        NavigationPointNeighbourDetailLink(
            neighbour.id.toString(),
            "NavigationPoint",
            scopeId
        )
    )

internal fun NotificationConfigs.toModel(): List<NotificationConfig> = notificationConfigs.map { it.toModel() }

/**
 * Beacons and venues become lists of links, while the offer becomes exactly one `VenueOfferLink`.
 * All of these links use the config's scopeId.
 */
internal fun NotificationConfigEntity.toModel(): NotificationConfig =
    NotificationConfig(
        id,
        scopeId,
        modifiedAt,
        title,
        message,
        activeFrom,
        activeUntil,
        dayTimeFrom,
        dayTimeUntil,
        notificationType,
        rangeType,
        maxNotificationsNumber,
        infiniteNotifications,
        dwellTimeInMinutes,
        duration,
        targetDeviceOs,
        triggerType,
        beacons.map { NotificationConfigBeaconLink(it.id.toString(), "Beacon", scopeId) },
        venues.map { NotificationConfigVenueLink(it.id.toString(), "Venue", scopeId) },
        NotificationConfigVenueOfferLink(offer.id.toString(), "VenueOffer", scopeId),
        locations.map { it.toModel() },
        customFields
    ).apply { resolveBackLinks() }

/**
 * The level number, the polygon and the center point are copied; every point becomes a
 * `NotificationLocationGeoPoint` with only latitude and longitude.
 */
internal fun com.brinovo.android.backspin.data.entities.NotificationLocation.toModel(): NotificationLocation =
    NotificationLocation(
        levelNumber,
        polygon.map { NotificationLocationGeoPoint(it.latitude, it.longitude) },
        NotificationLocationGeoPoint(center.latitude, center.longitude)
    )

/**
 * The container's fields are filled first. The keys can then point back to it, since `this@apply`
 * is the container being built.
 */
internal fun CryptoV2KeyContainerEntity.toModel(): CryptoV2KeyContainer = CryptoV2KeyContainer().apply {
    divisor = this@toModel.divisor
    offset = this@toModel.offset
    // The keys are mapped in source order and assigned before the parent loop, so the loop goes
    // over the new model keys.
    keys = this@toModel.keys.map { it.toModel() }
    // Each key keeps a reference back to its container.
    keys.forEach { it.parent = this@apply }
}

/**
 * This mapper is private and is reached only through the container mapper above; the full package
 * name tells the entity apart from the imported model `CryptoV2Key`.
 */
private fun com.brinovo.android.backspin.data.entities.CryptoV2Key.toModel(): CryptoV2Key = CryptoV2Key().apply {
    index = this@toModel.index
    key = this@toModel.key
}
