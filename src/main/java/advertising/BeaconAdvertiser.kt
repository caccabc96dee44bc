package advertising

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import com.brinovo.android.backspin.common.log.Logger
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.BeaconTransmitter

/**
 * A class for advertising a beacon to other devices.
 * Invoke [.startAdvertising] to start the advertising process.
 * The [.listeners] will be notified when the success or error callbacks of
 * the underlying [BeaconTransmitter] implementation are invoked.
 */
class BeaconAdvertiser(context: Context) {

    /**
     * The application context is kept so the advertiser never holds on to the Activity or Service
     * that created it.
     */
    private val context: Context = context.applicationContext

    private var transmitter: BeaconTransmitter? = null

    /**
     * Whether this device is currently advertising the beacon
     */
    var advertising: Boolean = false

    /**
     * The [BeaconParser] used to create the [BeaconTransmitter] instances
     * as well as the parsing of / creation of beacons
     */
    private val parser: BeaconParser

    // listeners to notify on advertising
    val listeners: MutableList<(Boolean) -> Unit> = ArrayList()

    init {
        // This parser is built once from LAYOUT and shared by every transmitter this instance
        // creates.
        this.parser = BeaconParser().setBeaconLayout(LAYOUT)
    }

    /**
     * Stop the advertising of the Bluetooth beacon
     */
    fun stopAdvertising() {
        // When nothing was started this call does nothing, so stopping twice or before starting is
        // harmless.
        transmitter?.stopAdvertising()
        transmitter = null
        advertising = false
    }

    /**
     * Whether beacon advertising is supported on this device.
     */
    fun isSupported(): Boolean {
        val result = BeaconTransmitter.checkTransmissionSupported(context)
        // Only a result of 0 counts as supported. Every other code is treated as unsupported.
        return result == 0
    }

    /**
     * Start advertising the given beacon data.
     *
     * @param uuid  the uuid of the beacon
     * @param major the major identifier of the beacon
     * @param minor the minor identifier of the beacon
     */
    fun startAdvertising(uuid: String, major: Int, minor: Int) {
        // On an unsupported device nothing is sent to the listeners, and the advertising flag
        // keeps its value.
        if (!isSupported()) {
            Logger.Scan.e("this device does not support beacon advertising")
            return
        }
        val beacon = Beacon.Builder().apply {
            setId1(uuid)
            setId2(major.toString())
            setId3(minor.toString())
            setManufacturer(0x004C)
            setTxPower(-59)
            setDataFields(listOf(0x01L))
        }.build()

        stopAdvertising()

        // A new transmitter is created for every call.
        val transmitter = BeaconTransmitter(context, parser)
        transmitter.startAdvertising(beacon, object : AdvertiseCallback() {
            override fun onStartFailure(errorCode: Int) {
                // On failure the transmitter is stopped, listeners receive false, and the
                // advertising flag is left unchanged.
                transmitter.stopAdvertising()

                Logger.Scan.e("Advertisement start failed with code: " + errorCode)
                listeners.forEach { it.invoke(false) }
            }

            override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
                // The flag becomes true only when the platform confirms the start, not when
                // startAdvertising returns.
                advertising = true

                Logger.Scan.i("Advertisement start succeeded.")
                listeners.forEach { it.invoke(true) }
            }
        })
        // The field is set right after the request, so stopAdvertising can cancel it before any
        // callback arrives.
        this.transmitter = transmitter
    }

    companion object {
        // beacon layout: manufacturer prefix, three identifiers and the tx power byte
        private const val LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"
    }
}
