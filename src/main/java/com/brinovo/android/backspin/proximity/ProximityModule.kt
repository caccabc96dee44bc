/*
 * Passes each batch of beacon scan results from a ScanModule to every registered proximity
 * watcher. Building the module subscribes one listener to the scan module. Every update is handed,
 * under the module's lock, to the watchers in the list. After destroy, that listener is gone, so
 * watchers added later get no updates.
 */
package com.brinovo.android.backspin.proximity

import com.brinovo.android.backspin.common.BaseModule
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.proximity.watcher.ProximityWatcher
import com.brinovo.android.backspin.scan.ScanModule
import com.brinovo.android.backspin.scan.listener.ScanUpdateListener
import com.brinovo.android.backspin.scan.model.BeaconScanResult

class ProximityModule(val scanModule: ScanModule) : BaseModule() {
    private val watchers: MutableList<ProximityWatcher> = mutableListOf()
    /**
     * Kept in a field so destroy can remove this exact instance. A fresh lambda would not match in
     * removeListener.
     */
    private val listener: ScanUpdateListener = ScanUpdateListener { onScanUpdate(it) }

    init {
        scanModule.addListener(listener)
        Logger.Proximity.i("proximity module initialized")
    }

    /**
     * Returns false for a watcher with no beacons of interest, with no event listener, or already
     * in the list by equals. Otherwise it returns the result of add.
     */
    fun addWatcher(watcher: ProximityWatcher): Boolean = synchronized(this) {
        if (watcher.beaconsOfInterest.isEmpty()) {
            Logger.Proximity.w("proximity watcher has no beacons of interest")
            return false
        }
        if (watcher.eventListener == null) {
            Logger.Proximity.w("proximity watcher has no event listener")
            return false
        }
        if (watchers.contains(watcher)) {
            Logger.Proximity.w("proximity watcher is already watching")
            return false
        }
        
        return watchers.add(watcher)
    }

    override fun destroy() {
        scanModule.removeListener(listener)
        synchronized(this) { watchers.clear() }
    }

    fun removeWatcher(watcher: ProximityWatcher) = synchronized(this) {
        watchers.remove(watcher)
    }

    private fun onScanUpdate(beaconScanResults: List<BeaconScanResult>) = synchronized(this) {
        Logger.Proximity.i("triggerProximity")

        // iterate over a copy so watchers may be added or removed meanwhile
        watchers.toList().forEach {
            it.onUpdate(beaconScanResults)
        }
    }

}
