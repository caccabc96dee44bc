package com.brinovo.android.backspin.position.model

import com.brinovo.android.backspin.common.model.position.LatLng

/**
 * processingType holds PROCESSING_TYPE_BEACON_FILTER or PROCESSING_TYPE_POSITION.
 */
class PositionFilterZone(

    /**
     * name of the zone
     */
    var name: String,

    /**
     * host
     */
    var host: String,

    /**
     * root scope id
     */
    var rootScopeId: Int,

    var invertedZone: Boolean,

    /**
     * corner coordinates of the zone
     */
    var cornerCoordinates: List<LatLng>,

    /**
     * level number of the zone
     */
    var levelNumber: Int,

    /**
     * processing type
     */
    var processingType: Int
)
