/*
 * Extension conversions from Position to the shared LatLng and IndoorLocation models; Java callers
 * reach them through the PositionKt class.
 */
@file:JvmName("PositionKt")

package com.brinovo.android.backspin.position.model

import com.brinovo.android.backspin.common.model.position.IndoorLocation
import com.brinovo.android.backspin.common.model.position.LatLng

// region: IndoorLocation

fun Position.toIndoorLocation(): IndoorLocation {
    return IndoorLocation(this.toLatLng(), this.levelNumber)
}

// endregion

// region: LatLng

fun Position.toLatLng(): LatLng {
    return LatLng(this.latitude, this.longitude)
}

// endregion
