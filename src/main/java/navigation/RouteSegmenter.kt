package navigation

import com.brinovo.android.backspin.common.model.position.IndoorLocation
import route.InstructionData
import route.RouteStep

object RouteSegmenter {

    fun buildInstructions(steps: List<RouteStep>): List<InstructionData> {
        // An empty route yields no instructions, not even an arrive instruction.
        if (steps.isEmpty()) return ArrayList()

        val instructions = ArrayList<InstructionData>()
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
    fun groupSteps(steps: List<RouteStep>): List<StepGroup> {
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
     * Creates all [InstructionData] objects that are necessary to guide the user
     * from the current segment until the next segment is reached.
     */
    fun instructionsBetween(
            current: StepGroup,
            next: StepGroup?
    ): List<InstructionData> {
        if (next == null) {
            return arrayListOf(InstructionData(InstructionData.arrive(), "", current.distance, null, null))
        }

        val nextStep = current.nextStep ?: current.intermediateSteps.last()

        // A floor change produces exactly one up or down instruction, and no turn is computed for
        // it.
        if (current.levelChangeDirection != InstructionData.sameLevel()) {
            return arrayListOf(InstructionData(
                    current.levelChangeDirection,
                    current.neighbourType ?: "",
                    current.distance,
                    nextStep.startLocation(),
                    nextStep.endLocation()
            ))
        }

        val instructions = ArrayList<InstructionData>()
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

                distance += step.distance()
                fromIndex = step_index
            }
            // split segments as a "walk pattern for the next short distance"
            instructions.add(InstructionData(
                    InstructionData.walkStraight(),
                    current.neighbourType,
                    // we only walk for this segment
                    current.distance,
                    current.nextStep?.startLocation(),
                    null
            ))
        }

        val angle = current.bearing.angleDifference(next.bearing)
        // The threshold is strict. An angle of -75 gives turn right, 30 gives bear left, and
        // exactly 60 still gives bear.
        val direction = if (Math.abs(angle) > TURN_ANGLE_DEGREES) {
            if (angle < 0) InstructionData.turnRight() else InstructionData.turnLeft()
        } else {
            if (angle < 0) InstructionData.bearRight() else InstructionData.bearLeft()
        }

        // generate the instruction
        instructions.add(InstructionData(
                direction,
                current.neighbourType,
                if (segmentIsLong) next.distance else current.distance,
                IndoorLocation(nextStep.startLocation().latLng, nextStep.startLocation().level),
                IndoorLocation(nextStep.endLocation().latLng, nextStep.endLocation().level)
        ))
        return instructions
    }

    /**
     * Find a subgroup of steps that all point into a similar direction. All points in this subgroup
     * need to be on a single floor
     */
    fun findSegment(steps: List<RouteStep>, index: Int, allSegments: Boolean): SegmentResult {

        // A past-end index returns a null bearing and null distance, which groupSteps treats as
        // the end.
        if (index >= steps.size) {
            return SegmentResult(null, null, index, InstructionData.sameLevel(), null)
        }

        // The floor where the first step ends is the reference floor for the whole segment.
        val startLevel = steps[index].endLocation().level

        var segmentDistance = 0.0
        var referenceBearing: Double? = null
        var levelChangeDirection = InstructionData.sameLevel()
        for ((step_index, step) in steps.withIndex().drop(index)) {
            // The distance is added before the check, so the breaking step's distance is
            // subtracted again in the returned result.
            segmentDistance += step.distance()

            when {
                // The first step only sets the reference and can never end the segment.
                referenceBearing == null -> // we make this our reference bearing
                    referenceBearing = step.bearing()
                // A segment ends on a floor change or a bearing more than 15° away. Example:
                // reference 90 and step 110 differ by 20.
                step.endLocation().level != startLevel || Math.abs(referenceBearing.angleDifference(step.bearing())) > BEARING_TOLERANCE_DEGREES -> {
                    // This applies only when allSegments is false. The distance is null and
                    // nextStartIndex stays at index.
                    if (!allSegments && segmentDistance <= SHORT_DISTANCE_METRES) {
                        // the segment is still too short, so it is not classified any further
                        return SegmentResult(referenceBearing, null, index, levelChangeDirection, null)
                    }
                    val neighbourType = step.neighbourType()
                    if (step.endLocation().level != startLevel) {
                        // A higher level number counts as up.
                        levelChangeDirection = if (startLevel < step.endLocation().level) {
                            InstructionData.up()
                        } else {
                            InstructionData.down()
                        }
                    }
                    return SegmentResult(referenceBearing, segmentDistance - step.distance(), step_index, levelChangeDirection, neighbourType)
                }
            }
        }
        // With no break, the segment runs to the route end and includes every remaining step.
        return SegmentResult(referenceBearing, segmentDistance, steps.size, levelChangeDirection, null)
    }
}
