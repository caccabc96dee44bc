/*
 * Runs a timed job for ID 1001 and reports its progress as what codes through a Messenger taken
 * from the start intent. Every message is dropped until onStartCommand has stored that messenger.
 */
package com.brinovo.android.backspin.scan.battery

import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Message
import android.os.Messenger
import android.os.Parcelable
import android.os.RemoteException

import com.brinovo.android.backspin.common.log.Logger

class BeaconBatteryJobService : JobService() {

    /**
     * Stays null while the service is only bound or the intent lacks the extra.
     */
    private var messenger: Messenger? = null

    override fun onCreate() {
        super.onCreate()
        Logger.Scan.i("Beacon battery scan service created")
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.Scan.i("Beacon battery scan service destroyed")
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // Pick up the messenger passed as an extra; the service uses it to send messages back.
        messenger = intent.getParcelableExtra<Parcelable>("com.brinovo.android.backspin.api.MESSENGER_INTENT_KEY") as Messenger?
        return Service.START_NOT_STICKY
    }

    /**
     * True only for job 1001, kept active until jobFinished is called or the system stops it.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        Logger.Scan.i("on start job: " + params.jobId)

        if (params.jobId == 1001) {
            sendMessage(0, params.jobId)

            // getLong yields 0 when the key is missing, so the job then finishes without waiting.
            val durationInMilliseconds = params.extras.getLong("com.brinovo.android.backspin.api.WORK_DURATION_KEY")

            Handler().postDelayed({
                // From API 24 a normal finish sends 2 and a stop sends 1 through onStopJob; below
                // API 24 a finish sends 1 and a stop sends nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    sendMessage(2, params.jobId)
                } else {
                    sendMessage(1, params.jobId)
                }

                // false asks the scheduler not to reschedule the job.
                jobFinished(params, false)
            }, durationInMilliseconds)
        } else if (params.jobId == 1002) {
            // Job 1002 only signals 3 and returns false, so the system treats it as already
            // finished; any other ID is only logged.
            sendMessage(3, params.jobId)
        }

        return params.jobId == 1001
    }

    override fun onStopJob(params: JobParameters): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) sendMessage(1, params.jobId)
        Logger.Scan.i("on stop job: " + params.jobId)

        // false means a stopped job is not rescheduled.
        return false
    }

    private fun sendMessage(messageID: Int, params: Any?) {
        if (this.messenger == null) {
            Logger.Scan.d("Beacon battery scan service is bound, not started. There's no callback to send a message to.")
            return
        }

        val m = Message.obtain()
        m.what = messageID
        // obj carries the job ID passed in as params.
        m.obj = params
        try {
            // A RemoteException is only logged, so the message is lost and the job carries on.
            this.messenger!!.send(m)
        } catch (e: RemoteException) {
            Logger.Scan.e("Error passing beacon battery scan service object back to activity.")
        }

    }
}
