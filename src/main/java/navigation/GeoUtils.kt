package navigation

import com.brinovo.android.backspin.common.model.position.IndoorLocation

val LONG_SEGMENT_METRES = 11.0
val SHORT_DISTANCE_METRES = 4.0
val TURN_ANGLE_DEGREES = 60.0
val BEARING_TOLERANCE_DEGREES = 15.0

/**
 * Determine the difference in angle between two bearings.
 * @return Returns the difference between this bearing and the
 * corresponding bearing
 */
fun Double.angleDifference(other: Double): Double {
    // The result lies in (-180, 180]. It is negative when other is clockwise of this. Example:
    // 350.angleDifference(10) gives -20, and 10.angleDifference(350) gives 20.
    val diff = this - other
    val absDiff = Math.abs(diff)

    return when {
        absDiff > 180.0 -> {
            if (this > other) absDiff - 360.0
            else 360.0 - absDiff
        }
        absDiff == 180.0 -> absDiff
        else -> diff
    }
}

/**
 * Calculates the bearing between two geographical points. Bearings are
 * generally calculated as the compass-like heading from north between the
 * two points. Note that this method returns positive results between
 * 0.0-360.0 degrees.
 *
 * @param toLocation  the end location
 * @return the bearing between this location and the end location
 */
fun IndoorLocation.bearingTo(toLocation: IndoorLocation): Double {
    val lat1 = Math.toRadians(latitude)
    val lng1 = Math.toRadians(longitude)

    val lat2 = Math.toRadians(toLocation.latitude)
    val lng2 = Math.toRadians(toLocation.longitude)

    val dLng = lng2 - lng1

    val y = Math.sin(dLng) * Math.cos(lat2)
    val x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) *
            Math.cos(lat2) * Math.cos(dLng)

    val bearing = Math.atan2(y, x)
    // atan2 returns (-π, π]. Adding 2π to negative results maps them into [0, 360), so -90°
    // becomes 270°.
    return Math.toDegrees(if (bearing < 0) bearing + 2 * Math.PI else bearing)
}
