package navigation

import route.RouteStep

/**
 * One segment built by groupSteps. nextStep is null when the segment ends the route.
 */
class StepGroup(
        private val startIndex: Int,
        val bearing: Double,
        val distance: Double,
        val intermediateSteps: List<RouteStep>,
        val nextStep: RouteStep?,
        val levelChangeDirection: String,
        val neighbourType: String?)
