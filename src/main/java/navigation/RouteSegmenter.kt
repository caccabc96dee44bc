package navigation

import com.brinovo.android.backspin.common.model.position.IndoorLocation

object RouteSegmenter {

    fun buildInstructions(steps: List<RouteSegment>): List<NavigationInstruction> {
        // An empty route yields no instructions, not even an arrive instruction.
        if (steps.isEmpty()) return ArrayList()

        val instructions = ArrayList<NavigationInstruction>()
        val segments = groupSteps(steps)
        for (index in segments.indices) {
            val segment = segments[index]
            // The last segment gets null here, which instructionsBetween turns into a single
            // arrive instruction.
            val nextSegment: StepGroup? = segments.getOrNull(index + 1)
            instructions.addAll(this.instructionsBetween(segment, nextSegment))
        }
        return instructions
    }

    /**
     * Creates a list of segments for further instruction generation
     */
    fun groupSteps(steps: List<RouteSegment>): List<StepGroup> {
        val segments = ArrayList<StepGroup>()

        var i = 0
        while (i < steps.size) {
            // With allSegments true, short stretches are never cut off early.
            val segment = findSegment(steps, i, true)
            val bearing = segment.referenceBearing
            val distance = segment.segmentDistance

            // While i is in range, findSegment sets both values, so this guard only ends the loop
            // defensively.
            if (distance == null || bearing == null) {
                break
            }

            // are we at the end of the route?
            val nextStep = if (segment.nextStartIndex < steps.size) steps[segment.nextStartIndex] else null

            // This is a view of steps from i up to, but not including, the step that ended the
            // segment.
            val intermediateSteps = steps.subList(i, segment.nextStartIndex)

            segments.add(StepGroup(
                    i, bearing, distance, intermediateSteps, nextStep, segment.levelChangeDirection, segment.neighbourType)
            )
            // nextStartIndex is always greater than i, so the loop always advances and terminates.
            i = segment.nextStartIndex
        }
        return segments
    }

    /**
     * Creates all [NavigationInstruction] objects that are necessary to guide the user
     * from the current segment until the next segment is reached.
     */
    fun instructionsBetween(
            current: StepGroup,
            next: StepGroup?
    ): List<NavigationInstruction> {
        if (next == null) {
            return arrayListOf(NavigationInstruction(NavigationInstruction.destination(), "", current.distance, null, null))
        }

        val nextStep = current.nextStep ?: current.intermediateSteps.last()

        // A floor change produces exactly one up or down instruction, and no turn is computed for
        // it.
        if (current.levelChangeDirection != NavigationInstruction.sameLevel()) {
            return arrayListOf(NavigationInstruction(
                    current.levelChangeDirection,
                    current.neighbourType ?: "",
                    current.distance,
                    nextStep.startWaypoint,
                    nextStep.destination
            ))
        }

        val instructions = ArrayList<NavigationInstruction>()
        // Example: a 20 m segment gets a walk-straight instruction followed by a turn, while an 8
        // m segment gets only the turn.
        val segmentIsLong = current.distance > LONG_SEGMENT_METRES
        if (segmentIsLong) {
            var fromIndex = 0
            var distance = 0.0
            for ((step_index, step) in current.intermediateSteps.withIndex()) {

                if (step_index == current.intermediateSteps.size - 1) {
                    // we are at the last step in the current segment, do not go out of bounds
                    break
                }

                if (distance > SHORT_DISTANCE_METRES) {
                    // stop once the short distance has been covered
                    break
                }

                distance += step.length
                fromIndex = step_index
            }
            // split segments as a "walk pattern for the next short distance"
            instructions.add(NavigationInstruction(
                    NavigationInstruction.forward(),
                    current.neighbourType,
                    // we only walk for this segment
                    current.distance,
                    current.nextStep?.startWaypoint,
                    null
            ))
        }

        val angle = current.bearing.angleDifference(next.bearing)
        // The threshold is strict. An angle of -75 gives turn right, 30 gives bear left, and
        // exactly 60 still gives bear.
        val direction = if (Math.abs(angle) > TURN_ANGLE_DEGREES) {
            if (angle < 0) NavigationInstruction.right() else NavigationInstruction.left()
        } else {
            if (angle < 0) NavigationInstruction.bearRight() else NavigationInstruction.bearLeft()
        }

        // generate the instruction
        instructions.add(NavigationInstruction(
                direction,
                current.neighbourType,
                if (segmentIsLong) next.distance else current.distance,
                IndoorLocation(nextStep.startWaypoint.latLng, nextStep.startWaypoint.level),
                IndoorLocation(nextStep.destination.latLng, nextStep.destination.level)
        ))
        return instructions
    }

    /**
     * Find a subgroup of steps that all point into a similar direction. All points in this subgroup
     * need to be on a single floor
     */
    fun findSegment(steps: List<RouteSegment>, index: Int, allSegments: Boolean): SegmentResult {

        // A past-end index returns a null bearing and null distance, which groupSteps treats as
        // the end.
        if (index >= steps.size) {
            return SegmentResult(null, null, index, NavigationInstruction.sameLevel(), null)
        }

        // The floor where the first step ends is the reference floor for the whole segment.
        val startLevel = steps[index].destination.level

        var segmentDistance = 0.0
        var referenceBearing: Double? = null
        var levelChangeDirection = NavigationInstruction.sameLevel()
        for ((step_index, step) in steps.withIndex().drop(index)) {
            // The distance is added before the check, so the breaking step's distance is
            // subtracted again in the returned result.
            segmentDistance += step.length

            when {
                // The first step only sets the reference and can never end the segment.
                referenceBearing == null -> // we make this our reference bearing
                    referenceBearing = step.heading
                // A segment ends on a floor change or a bearing more than 15° away. Example:
                // reference 90 and step 110 differ by 20.
                step.destination.level != startLevel || Math.abs(referenceBearing.angleDifference(step.heading)) > BEARING_TOLERANCE_DEGREES -> {
                    // This applies only when allSegments is false. The distance is null and
                    // nextStartIndex stays at index.
                    if (!allSegments && segmentDistance <= SHORT_DISTANCE_METRES) {
                        // the segment is still too short, so it is not classified any further
                        return SegmentResult(referenceBearing, null, index, levelChangeDirection, null)
                    }
                    val neighbourType = step.type
                    if (step.destination.level != startLevel) {
                        // A higher level number counts as up.
                        levelChangeDirection = if (startLevel < step.destination.level) {
                            NavigationInstruction.levelUp()
                        } else {
                            NavigationInstruction.levelDown()
                        }
                    }
                    return SegmentResult(referenceBearing, segmentDistance - step.length, step_index, levelChangeDirection, neighbourType)
                }
            }
        }
        // With no break, the segment runs to the route end and includes every remaining step.
        return SegmentResult(referenceBearing, segmentDistance, steps.size, levelChangeDirection, null)
    }
}
