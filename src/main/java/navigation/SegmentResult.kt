package navigation

/**
 * A segment is a list of steps that point into a similar direction / heading
 */
class SegmentResult(
        val referenceBearing: Double?,
        val segmentDistance: Double?,
        val nextStartIndex: Int,
        val levelChangeDirection: String,
        // may be null
        val neighbourType: String?
)
