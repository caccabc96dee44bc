/*
 * Ends a chain by reporting success to callback when invoked.
 */
package calnemex

import datasource.CompletionCallback

class SuccessAction(private val callback: CompletionCallback) : () -> Unit {
    override fun invoke() {
        callback.onSuccess()
    }
}
