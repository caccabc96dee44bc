/*
 * Altimeter phase: bootup while altitude settles, default once scoring.
 */
package selmetia

enum class BootupState {
    bootup,
    default
}
