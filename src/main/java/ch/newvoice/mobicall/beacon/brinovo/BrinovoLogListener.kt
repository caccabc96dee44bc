/*
 * Forwards each log entry from the library's Logger into the app's logger L at the same level, and
 * drops entries whose message begins with a known prefix. Nothing is forwarded until start
 * registers the listener.
 */
package ch.newvoice.mobicall.beacon.brinovo

import ch.newvoice.mobicall.log.L
import com.brinovo.android.backspin.common.log.Logger

object BrinovoLogListener {

    fun start() {
        Logger.setLogEntryListener { entry ->
            if (shouldBeIgnored(entry.message)) {
                // The labelled return exits only this lambda call, so this entry is dropped and
                // later entries still arrive.
                return@setLogEntryListener
            }
            when (entry.level) {
                Logger.DebugLevels.VERBOSE -> L.v(entry.message)
                Logger.DebugLevels.DEBUG -> L.d(entry.message)
                Logger.DebugLevels.INFO -> L.i(entry.message)
                Logger.DebugLevels.WARN -> L.w(entry.message)
                Logger.DebugLevels.ERROR -> L.e(entry.message)
                else -> L.w("X ${entry.message}")
            }
        }
    }

    // Skips noisy library messages starting with one of the known prefixes
    private fun shouldBeIgnored(message: String): Boolean {
        val ignoreList = listOf(
            "before applying ", "triggerProximity",
            "isOutdoor: false", "after applying"
        )
        // Matching is a case-sensitive prefix check, so "isOutdoor: false, x" is dropped but
        // "isOutdoor: true" is still logged.
        return ignoreList.any { message.startsWith(it) }
    }

}
