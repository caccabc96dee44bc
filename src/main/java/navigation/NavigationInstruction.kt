/*
 * Holds one step of navigation guidance: a direction and a level-change type as nullable strings,
 * the distance in meters, and the turn and next points. The companion supplies the recognised
 * string values through accessor functions, so callers compare with, for example,
 * NavigationInstruction.left() instead of a literal.
 */
package navigation

import com.brinovo.android.backspin.common.model.position.IndoorLocation

class NavigationInstruction(
    val direction: String?,
    val levelChangeType: String?,
    val meters: Double,
    val turnPoint: IndoorLocation?,
    val nextPoint: IndoorLocation?
) {
    companion object {
        /**
         * The constants are private, so the functions below are the only way to read them from
         * outside the companion.
         */
        private val UNKNOWN = "UNKNOWN"
        private val DESTINATION = "DESTINATION"
        private val FORWARD = "FORWARD"
        private val LEFT = "LEFT"
        private val RIGHT = "RIGHT"
        private val BEAR_LEFT = "BEAR_LEFT"
        private val BEAR_RIGHT = "BEAR_RIGHT"
        private val LEVEL_UP = "LEVEL_UP"
        private val LEVEL_DOWN = "LEVEL_DOWN"
        private val SAME_LEVEL = "SAME_LEVEL"

        fun forward(): String {
            return FORWARD
        }

        fun unknown(): String {
            return UNKNOWN
        }

        fun destination(): String {
            return DESTINATION
        }

        fun bearLeft(): String {
            return BEAR_LEFT
        }

        fun right(): String {
            return RIGHT
        }

        fun levelUp(): String {
            return LEVEL_UP
        }

        fun levelDown(): String {
            return LEVEL_DOWN
        }

        fun sameLevel(): String {
            return SAME_LEVEL
        }

        fun left(): String {
            return LEFT
        }

        fun bearRight(): String {
            return BEAR_RIGHT
        }
    }
}
