/*
 * Signals that a delete finished; it carries no error path.
 */
package dorlavex

interface ClearCallback {
    fun onSuccess()
}
