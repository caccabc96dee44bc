/*
 * Describes one route leg between two indoor locations, with its length, travel time, heading,
 * weight and barrier-free flag. The predicates classify the leg from its endpoint levels and its
 * type string.
 */
package navigation

import com.brinovo.android.backspin.common.model.position.IndoorLocation

class RouteSegment(
    val length: Double,
    val estimatedTravelTimeMillis: Long,
    val startWaypoint: IndoorLocation,
    val destination: IndoorLocation,
    val heading: Double,
    val type: String?,
    val isBarrierFree: Boolean,
    val weight: Double
) {

    fun isStairs(): Boolean {
        // The type alone is not enough: a "stairs" leg whose ends share a level returns false. The
        // comparison is exact, so "Stairs" never matches.
        return isLevelChange() && "stairs" == this.type
    }

    fun isElevator(): Boolean {
        return isLevelChange() && "elevator" == this.type
    }

    fun isEscalator(): Boolean {
        return isLevelChange() && "escalator" == this.type
    }

    fun isLevelChange(): Boolean {
        return startWaypoint.level != destination.level
    }
}
