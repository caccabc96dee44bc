/*
 * Schedules Bluetooth battery scans of beacons, and uploads of their results, through JobScheduler
 * and a started BeaconBatteryJobService. start builds the scanner, database and repository and
 * gives the service a Messenger wrapping BatteryScanHandler. It then schedules job 1001 (scan) at
 * once and job 1002 (upload) after one scan interval. Messages reaching the handler use what codes
 * 0 to 3: start the scan, stop it and save the results, reschedule the scan, and upload the stored
 * scans. scheduleBatteryScan and scheduleUpload dereference jobComponent with !!, so they throw if
 * called before start has set it.
 */
package battery

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Message
import android.os.Messenger
import android.os.PersistableBundle

import com.brinovo.android.backspin.common.config.DataConfig
import com.brinovo.android.backspin.common.config.PositioningConfig
import com.brinovo.android.backspin.common.data.error.DataError
import com.brinovo.android.backspin.common.log.Logger
import com.brinovo.android.backspin.common.utils.GsonUtil
import com.brinovo.android.backspin.common.utils.usecase.UseCase
import com.brinovo.android.backspin.common.utils.usecase.UseCaseHandler
import com.brinovo.android.backspin.scan.battery.BeaconBatteryJobService
import com.brinovo.android.backspin.scan.data.ScanDatabase

import e.GetBeaconBatteryScansUseCase
import e.SaveBeaconBatteryScansUseCase

import f.BeaconScanLocalDataSource
import f.BeaconScanRemoteDataSource
import f.ScanRepository

import b.BatteryScanner
import com.brinovo.android.backspin.scan.model.BeaconBatteryScanEntity

import beaconscan.BeaconScanProcessor

import okhttp3.OkHttpClient

/**
 * start checks the config flag; stop acts once start has set up the jobs, even if the flag has been
 * turned off since.
 */
class BeaconBatteryScheduler(
    val context: Context, val positionConfig: () -> PositioningConfig,
    private val dataConfig: DataConfig, val beaconController: BeaconScanProcessor) {

    //we need to keep various references for later use
    var scanner: BatteryScanner? = null
        /**
         * Readable from outside, but only start assigns it; it stays null if the config flag was
         * off.
         */
        private set
    /**
     * Set only by start; stop treats a non-null value as the sign that jobs were set up.
     */
    private var jobComponent: ComponentName? = null
    private var batteryHandler: BatteryScanHandler? = null
    /**
     * Cached so that a repeated start reuses the same database instead of creating another one.
     */
    private var scanDB: ScanDatabase? = null

    fun start() {
        // The config supplier is read on each call, so a changed flag or interval takes effect at
        // the next start or scheduling.
        if (positionConfig().beaconBatteryScanEnabled.value) {
            val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            scanner = BatteryScanner(btManager)

            val okHttpClient = OkHttpClient.Builder().build()
            val gson = GsonUtil.gson
            val scanDB = this.scanDB ?: ScanDatabase.create(context, "beaconscans").also { this.scanDB = it }
            val repository = ScanRepository(
                BeaconScanRemoteDataSource(okHttpClient, gson, dataConfig.serverUrl, dataConfig.authKey),
                BeaconScanLocalDataSource(scanDB.scanDao()))

            jobComponent = ComponentName(context, BeaconBatteryJobService::class.java)
            batteryHandler = BatteryScanHandler(repository)
            //first initialize the service with the messenger
            val batteryIntent = Intent(context, BeaconBatteryJobService::class.java).apply {
                // The Messenger travels as an intent extra under this key; messages sent through
                // it run in batteryHandler.handleMessage.
                putExtra("com.brinovo.android.backspin.api.MESSENGER_INTENT_KEY", Messenger(batteryHandler))
            }
            context.startService(batteryIntent)

            //instantly schedule battery scan, then after each interval
            scheduleBatteryScan(0)
            //schedule a (new) upload session
            scheduleUpload()
        }
    }

    fun stop() {
        // If start never passed its flag check, nothing was scheduled or started, so stop does
        // nothing.
        if (jobComponent != null) {
            cancelAllJobs()
            context.stopService(Intent(context, BeaconBatteryJobService::class.java))
        }
    }

    fun scheduleBatteryScan(minDelay: Long) {
        // Scheduling again with the same job id replaces the pending job, so each call supersedes
        // the previous scan job.
        val builder = JobInfo.Builder(1001, jobComponent!!).apply {
            setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)

            // from N on run once after the given delay, before that periodically with the configured interval
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // minDelay is in milliseconds: start passes 0 for an immediate scan, and what code
                // 2 passes the interval, e.g. 300 s becomes 300000 ms.
                this.setMinimumLatency(minDelay)
            } else {
                // Before N the job repeats on its own, so minDelay is ignored and no later delay
                // applies; the interval in seconds is converted to milliseconds.
                this.setPeriodic(positionConfig().timeBetweenBeaconBatteryScans.value * 1000L)
            }

            //set work duration key
            val extras = PersistableBundle()
            // The scan duration in seconds becomes milliseconds for the job, e.g. 10 becomes
            // 10000.
            extras.putLong("com.brinovo.android.backspin.api.WORK_DURATION_KEY",
                positionConfig().beaconBatteryScanDuration.value * 1000L)
            this.setExtras(extras)
        }

        (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(builder.build())
    }

    fun scheduleUpload() {
        // Job 1002 runs once after one scan interval; both callbacks for what code 3 call this
        // again, so uploads keep recurring whether or not they succeed.
        val builder = JobInfo.Builder(1002, jobComponent!!).apply {
            this.setMinimumLatency(positionConfig().timeBetweenBeaconBatteryScans.value * 1000L)
        }
        (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(builder.build())
    }

    /**
     * JobScheduler.cancelAll cancels every job this app has scheduled, not only 1001 and 1002.
     */
    fun cancelAllJobs() {
        (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).cancelAll()
    }

    /**
     * Handler() with no Looper argument binds to the looper of the constructing thread, so start
     * must run on a thread that has one.
     */
    inner class BatteryScanHandler(repository: ScanRepository) : Handler() {
        private val repository: ScanRepository? = repository

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // start a battery scan
                0 -> {
                    // The safe call means nothing happens if start never created the scanner.
                    scanner?.start(beaconController)
                }
                // stop the battery scan and store its results
                1 -> {
                    // The stop callback hands the collected scans on to be saved.
                    scanner?.stop { scans -> handleBatteryScans(scans) }
                }
                2 -> {
                    //schedule the next battery scan
                    scheduleBatteryScan(positionConfig().timeBetweenBeaconBatteryScans.value * 1000L)
                }
                // upload the stored scans
                3 -> {
                    // The upload job is not rescheduled until one of the callbacks below runs.
                    UseCaseHandler.getInstance().execute(GetBeaconBatteryScansUseCase(repository!!),
                        GetBeaconBatteryScansUseCase.Params(),
                        object : UseCase.UseCaseCallback<GetBeaconBatteryScansUseCase.Done> {
                            override fun onSuccess(response: GetBeaconBatteryScansUseCase.Done) {
                                Logger.Scan.d("Upload beacon scans successful")
                                scheduleUpload()
                            }

                            override fun onError(error: DataError) {
                                Logger.Scan.e(error.getMessage(context))
                                scheduleUpload()
                            }
                        })
                }
            }
        }

        private fun handleBatteryScans(scans: List<BeaconBatteryScanEntity>) {
            repository?.let { repo ->
                if (scans.isEmpty()) {
                    Logger.Scan.d("no battery levels were scanned in the last interval")
                } else {
                    // A failed save is only logged; those scans are not retried.
                    UseCaseHandler.getInstance().execute(SaveBeaconBatteryScansUseCase(repo),
                        SaveBeaconBatteryScansUseCase.Params(scans), object : UseCase.UseCaseCallback<SaveBeaconBatteryScansUseCase.Done> {
                        override fun onSuccess(response: SaveBeaconBatteryScansUseCase.Done) {
                            Logger.Scan.d("Save ${scans.size} beacon scans successful")
                        }

                        override fun onError(error: DataError) {
                            Logger.Scan.e(error.getMessage(context))
                        }
                    })
                }
            }
        }
    }
}
