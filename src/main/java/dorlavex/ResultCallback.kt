/*
 * Delivers a loaded result; "in T" lets a supertype callback be passed.
 */
package dorlavex

interface ResultCallback<in T> {
    fun onResult(data: T)
}
