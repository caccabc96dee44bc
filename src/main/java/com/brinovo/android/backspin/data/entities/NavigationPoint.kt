/*
 * Holds a point's coordinates and scope, with links to its region and neighbours; unset fields
 * default to zero, empty strings, empty lists or LinkEntity(0).
 */
package com.brinovo.android.backspin.data.entities

data class NavigationPoint(
    @JvmField var id: Int = 0,
    @JvmField var modifiedAt: String = "",
    @JvmField var scopeId: Int = 0,
    @JvmField var region: LinkEntity = LinkEntity(0),
    @JvmField var latitude: Double = 0.0,
    @JvmField var longitude: Double = 0.0,
    @JvmField var neighbours: List<LinkEntity> = emptyList<LinkEntity>(),
    @JvmField var detailedNeighbours: List<DetailedNeighbour> = emptyList()
)
