/*
 * Absolute milliseconds between this timestamp and another, defaulting to now.
 */
package positioning

import kotlin.math.abs

fun Long.timeDistance() = timeDistance(System.currentTimeMillis())

fun Long.timeDistance(timestamp: Long) = abs(this - timestamp)
