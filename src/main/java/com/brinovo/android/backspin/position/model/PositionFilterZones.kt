package com.brinovo.android.backspin.position.model

/**
 * With no argument there are no zones.
 */
class PositionFilterZones(
    /**
     * list of filter zones
     */
    var processingZones: List<PositionFilterZone> = emptyList(),
)
