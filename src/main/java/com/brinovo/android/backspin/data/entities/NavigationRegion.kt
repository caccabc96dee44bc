package com.brinovo.android.backspin.data.entities

/**
 * POJO describing a navigation region
 */
data class NavigationRegion(
    var id: Int = 0,
    var scopeId: Int = 0,
    var modifiedAt: String = "",
    var name: String = "",
    var level: LinkEntity = LinkEntity(0),
    var northEastLatitude: Double = 0.0,
    var northEastLongitude: Double = 0.0,
    var southWestLatitude: Double = 0.0,
    var southWestLongitude: Double = 0.0,
    var navigationPoints: List<NavigationPoint> = emptyList(),
    var barriers: List<Barrier> = emptyList(),
    var neighbours: List<LinkEntity> = emptyList()
)
