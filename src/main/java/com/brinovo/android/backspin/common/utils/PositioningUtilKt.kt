package com.brinovo.android.backspin.common.utils

import com.brinovo.android.backspin.common.model.navigation.Level

/**
 * Finds level for the [levelNumber] and returns the [Level], which is the nearest to the given [levelNumber].
 * If two levels are equally near, the one with the higher level number is returned.
 */
fun List<Level>.findLevelNearLevelNumber(levelNumber: Int): Level? {
    // Each element recomputes the nearest number over the whole list. With duplicate level
    // numbers, the first match is returned.
    return firstOrNull { level ->
        map { it.levelNumber }.findNearByOrNull(levelNumber) == level.levelNumber
    }
}

/**
 * Same formula and edge cases as PositioningUtil.smoothAverage.
 */
fun List<Double>.smoothAverage(average: Double? = null): Double {
    val mean = average ?: sum() / size
    val quadraticDifferenceSum = sumByDouble { value -> Math.pow(value - mean, 2.0) }
    val sigmaSquare = quadraticDifferenceSum / size
    val averageByStandardDeviation = Math.sqrt(Math.pow(mean, 4.0) / (Math.pow(mean, 2.0) + sigmaSquare))
    return if (mean < 0) -averageByStandardDeviation else averageByStandardDeviation
}
