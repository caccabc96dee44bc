package com.brinovo.android.backspin.zone

import com.brinovo.android.backspin.common.BaseModule
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.position.PositionModule
import com.brinovo.android.backspin.position.listener.PositionUpdateListener
import com.brinovo.android.backspin.position.model.Position
import com.brinovo.android.backspin.zone.watcher.ZoneWatcher

/**
 * The module which provides access to zone information and watching.
 */
class ZoneModule(val positionModule: PositionModule) : BaseModule() {

    /**
     * Guarded by synchronized(this); every read and write of this list goes through that lock.
     */
    private val watchers = mutableListOf<ZoneWatcher>()

    /**
     * Kept in a field so the same listener instance is the one registered with positionModule.
     */
    private val positionListener = PositionUpdateListener {
        onPositionUpdate(it)
    }

    init {
        positionModule.addListener(positionListener)
        Logger.Zone.i("zone module initialized")
    }

    override fun destroy() {
        positionModule.removeListener(positionListener)
        synchronized(this) { watchers.clear() }
    }

    /**
     * Adds a watcher to the module. The watcher immediately starts
     * watching for zone enter/exits.
     *
     * Warning: The same watcher can not be added twice.
     *
     * @return true if the add was successful, false otherwise
     */
    infix fun addWatcher(watcher: ZoneWatcher): Boolean {
        // A watcher is added only if it has zones of interest and an event listener and is not
        // already present by equals; otherwise false is returned.
        return synchronized(this) {
            if (watcher.zonesOfInterest.isEmpty()) {
                Logger.Zone.w("zone watcher has no zones of interest")
                false
            } else if (watcher.eventListener == null) {
                Logger.Zone.w("zone watcher has no event listener")
                false
            } else if (watchers.contains(watcher)) {
                Logger.Zone.w("zone watcher is already watching")
                false
            } else {
                watchers.add(watcher)
            }
        }
    }

    /**
     * Removes the given watcher from the module and stops watching for zone enter/exit,
     * by that watcher.
     *
     * @return true if the removal was successful, false otherwise
     */
    infix fun removeWatcher(watcher: ZoneWatcher): Boolean {
        return synchronized(this) {
            watchers.remove(watcher)
        }
    }

    /**
     * Watchers are called while the lock is held, so add and remove wait until every watcher has
     * handled the update.
     */
    private fun onPositionUpdate(position: Position) {
        synchronized(this) {
            // The lock is reentrant, so a watcher may call removeWatcher from onUpdate; iterating
            // a copy avoids ConcurrentModificationException.
            val localWatchers = watchers.toList()
            if (localWatchers.isNotEmpty()) {
                localWatchers.forEach {
                    it.onUpdate(position)
                }
            }
        }
    }
}
