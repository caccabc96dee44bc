/*
 * Averages values but shrinks the mean by their spread: sign(mean) times sqrt(mean^4 / (mean^2 +
 * variance)), so [1, 3] gives sqrt(16/5), about 1.79.
 */
package com.brinovo.android.backspin.common.utils

object PositioningUtil {

    fun smoothAverage(values: List<Double>, average: Double? = null): Double {
        val mean = average ?: values.sum() / values.size
        val quadraticDifferenceSum = values.sumByDouble { value -> Math.pow(value - mean, 2.0) }
        val sigmaSquare = quadraticDifferenceSum / values.size
        val averageByStandardDeviation = Math.sqrt(Math.pow(mean, 4.0) / (Math.pow(mean, 2.0) + sigmaSquare))
        return if (mean < 0) -averageByStandardDeviation else averageByStandardDeviation
    }
}
