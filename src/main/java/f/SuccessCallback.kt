/*
 * Callback with only a success path, used where no failure is reported.
 */
package f

interface SuccessCallback {

    fun onSuccess()
}
