/*
 * Holds one run of similarly headed route steps, built by groupSteps and read by
 * instructionsBetween.
 */
package navigation


/**
 * nextStep is null when the group reaches the route's end.
 */
class StepGroup(
        private val startIndex: Int,
        val bearing: Double,
        val distance: Double,
        val intermediateSteps: List<RouteSegment>,
        val nextStep: RouteSegment?,
        val levelChangeDirection: String,
        val neighbourType: String?)
