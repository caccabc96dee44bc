package calnemex

import jaina.valvofen_2

/**
 * Lets callback.onSuccess be passed as the finish of any step.
 */
class SuccessAction(private val callback: valvofen_2) : () -> Unit {
    override fun invoke() {
        callback.onSuccess()
    }
}
