/*
 * Runs Bluetooth LE beacon scanning and hands each scan batch to listeners. start checks for BLE
 * support and fine-location permission, routes scanner callbacks to onScan, and builds a
 * BeaconScanProcessor. It then builds a BeaconBatteryScheduler around that processor and starts
 * the scanner and the scheduler. stop detaches and tears these down and drops the processor. In
 * onScan, raw listeners get each batch unchanged; the batch then passes through an optional faker
 * into the processor, and the processor's results go to the ScanUpdateListeners. The instance lock
 * guards the listener lists and the started state.
 */
package com.brinovo.android.backspin.scan

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import advertising.BeaconAdvertiser
import battery.BeaconBatteryScheduler
import beaconscan.BeaconScanProcessor
import com.brinovo.android.backspin.common.BaseModule
import com.brinovo.android.backspin.common.config.DataConfig
import com.brinovo.android.backspin.common.config.GlobalConfig
import com.brinovo.android.backspin.common.config.PositioningConfig
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.common.model.Beacon
import com.brinovo.android.backspin.common.model.CryptoV2KeyContainer
import com.brinovo.android.backspin.scan.listener.BeaconScanner
import com.brinovo.android.backspin.scan.listener.RawScanUpdateListener
import com.brinovo.android.backspin.scan.listener.ScanEntryFaker
import com.brinovo.android.backspin.scan.listener.ScanUpdateListener
import com.brinovo.android.backspin.scan.model.BeaconScanEntry

open class ScanModule(
    val applicationContext: Context,
    val dataConfig: DataConfig,
    val globalConfig: GlobalConfig,
    val positioningConfig: () -> PositioningConfig,
    val beaconScanner: BeaconScanner
) : BaseModule() {

    /**
     * Set by start and cleared by stop.
     */
    var batteryScanModule: BeaconBatteryScheduler? = null
    var isStarted: Boolean = false
        private set
    private val listeners: MutableList<ScanUpdateListener> = mutableListOf()
    private val rawListeners: MutableList<RawScanUpdateListener> = mutableListOf()

    /**
     * onScan dereferences this with !!, so it must be non-null whenever isStarted is true.
     */
    var beaconController: BeaconScanProcessor? = null
    var scanEntryFaker: ScanEntryFaker? = null

    val advertisingModule: BeaconAdvertiser = BeaconAdvertiser(applicationContext)

    init {
        Logger.Scan.i("scan module initialized")
    }

    // Feeds the entries to the faker, if any, and uses its current snapshot instead when it has one.
    private fun applyFaker(entries: List<BeaconScanEntry>): List<BeaconScanEntry> {
        var result = entries
        this.scanEntryFaker?.let {
            it.inject(entries)
            it.currentSnapshot?.let {
                result = it.scanEntries
            }
        }
        return result
    }

    /**
     * Drops batches silently when not started, for example a callback that arrives after stop.
     */
    private fun onScan(entries: List<BeaconScanEntry>): Unit = synchronized(this) {
        if (!isStarted) {
            return
        }

        // Raw listeners see the real entries, before any faking.
        for (l in rawListeners) {
            l.onBeaconScan(entries)
        }

        val fakedEntries = applyFaker(entries)
        // A faker snapshot's timestamp wins. With no faker or no snapshot, the wall-clock time in
        // milliseconds is used.
        val timestamp = this.scanEntryFaker?.currentSnapshot?.timestamp?.toLong() ?: System.currentTimeMillis()
        beaconController!!.scan(timestamp, fakedEntries)

        for (l in listeners) {
            // Each listener gets its own list copied from results.
            l.onScanUpdate(beaconController!!.results.toList())
        }
    }

    fun addListener(listener: ScanUpdateListener) = synchronized(this) {
        listeners.add(listener)
    }

    fun addRawListener(listener: RawScanUpdateListener) = synchronized(this) {
        rawListeners.add(listener)
    }

    /**
     * Stops scanning first if it is running, so clearing the lists cannot race a live batch.
     */
    override fun destroy() = synchronized(this) {
        if (isStarted) {
            stop()
        }

        listeners.clear()
        rawListeners.clear()
    }

    val isFakingEntries: Boolean
        get() = this.scanEntryFaker != null

    fun removeListener(listener: ScanUpdateListener) = synchronized(this) {
        listeners.remove(listener)
    }

    fun removeRawListener(listener: RawScanUpdateListener) = synchronized(this) {
        rawListeners.remove(listener)
    }

    fun start(knownBeacons: List<Beacon>, cryptoV2KeyContainer: CryptoV2KeyContainer): Unit = synchronized(this) {
        if (isStarted) {
            Logger.Notification.w("scan already started")
            return
        }

        if (!applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw UnsupportedOperationException("requires Bluetooth LE")
        }

        if (PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
            throw UnsupportedOperationException("insufficient permissions")
        }

        // The scanner is wired to onScan before it starts. Callbacks on other threads then block
        // on the lock until start has set isStarted.
        beaconScanner.setScanListener(this::onScan)
        beaconController = BeaconScanProcessor(globalConfig, positioningConfig, knownBeacons, cryptoV2KeyContainer)
        // Config values are in seconds, so a scan duration of 10 becomes 10000 ms.
        // positioningConfig is read on each call.
        beaconScanner.start(positioningConfig().beaconScanDuration.value * 1000L, positioningConfig().timeBetweenBeaconScans.value * 1000L)
        batteryScanModule = BeaconBatteryScheduler(
            applicationContext, positioningConfig, dataConfig, beaconController!!)
        batteryScanModule?.start()
        isStarted = true
        Logger.Scan.i("scan module started")
    }

    fun stop(): Unit = synchronized(this) {
        if (!isStarted) {
            Logger.Scan.w("scan already stopped")
            return
        }

        // The scanner is detached first, so no batch reaches onScan while the scheduler and
        // scanner shut down.
        beaconScanner.setScanListener(null)
        batteryScanModule?.stop()
        beaconScanner.stop()
        batteryScanModule = null
        beaconController = null
        isStarted = false
        Logger.Scan.i("scan module stopped")
    }
}
