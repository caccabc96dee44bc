package position

import com.brinovo.android.backspin.common.model.position.LatLng

/**
 * Filters positions until the user moved a bit, and returns the last moved position until then.
 */
class SmartPositionFilter {

    private var lastPosition: LatLng? = null

    fun filter(latLng: LatLng, smartPositionRadius: Double): LatLng {
        val last = lastPosition
        return when {
            // The first position is always accepted and becomes the reference.
            last == null -> {
                lastPosition = latLng
                latLng
            }
            // Distance is measured from the last accepted position, not the previous input, so
            // slow drift adds up until it reaches the radius.
            last.distanceTo(latLng) < smartPositionRadius -> {
                // Still the same position
                lastPosition!!
            }
            else -> {
                lastPosition = latLng
                latLng
            }
        }
    }

}
