package positioning

/**
 * How long the user has kept still: grows by [increment] with every update while not walking and
 * falls by the factor [decay] with every update while walking.
 */
class MovementIndicatorCalculator(private val increment: Double, private val decay: Double) {
    private var value = 0.0

    fun update(isWalking: Boolean, walkingCounter: Int) {
        value = if (isWalking) value / decay else value + increment
    }

    fun value(): Double = value
}
