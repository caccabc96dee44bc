/*
 * Drives one alarm launch as a timed series of tasks on the main looper. On start it wakes the
 * phone and connects at once, and about 100 ms later sends a pre-alarm and starts the configured
 * location scans. From minDelayUntilMainAlarmMs it keeps trying the main alarm until a location is
 * good enough or maxDelayUntilMainAlarmMs has passed. After the first SENT callback for the main
 * alarm it sends periodic location updates and then ends the job. Every scheduled task is kept in
 * tasks, so cancel or the timed end can stop them all, and the launcher is told of each milestone.
 */
package at.newvoice.mobicall.alarmLaunching;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NReceiver;
import at.newvoice.mobicall.location.LocationService;
import at.newvoice.mobicall.net.ConnectionManager;
import at.newvoice.mobicall.net.TaeSendingCallback;
import at.newvoice.mobicall.utils.LocationUtil;

import ch.newvoice.mobicall.beacon.androidApi.AndroidApiBeaconService;
import ch.newvoice.mobicall.log.L;

import java.util.ArrayList;
import java.util.List;

public class AlarmLaunchJob {

    public final LaunchedAlarm alarm;
    private static final String TAG = "MCALL";
    /**
     * True from start until cancel or quit; callbacks and both stop paths check it, so stopping
     * happens at most once and late network callbacks are dropped.
     */
    boolean active;
    /**
     * Set on the first SENT callback of the main alarm so that the location-update series is
     * started only once.
     */
    boolean alarmSent;
    private static final long MAX_VALID_LOCATION_AGE_MS = 5000;

    private long startElapsedRealtimeMs;
    private final int taeType;
    private final AlarmLauncher launcher;
    /**
     * Counts down once per run of the location-update task; sendLocationUpdates shows how this
     * maps to the number of messages sent.
     */
    private int locationUpdatesLeftToSend;
    private final AlarmJobConfig config;

    private final WakePhone wakePhone;
    private final Connect connect;

    private final WifiScan wifiScan;
    private final BeaconScan beaconScan;
    private final GpsScan gpsScan;

    private final AlarmLaunchTask sendPreAlarmTask;
    private final AlarmLaunchTask sendMainAlarmTask;
    private final AlarmLaunchTask sendLocationUpdateAlarmTask;

    private final List<AlarmLaunchTask> tasks = new ArrayList<>();

    public AlarmLaunchJob(AlarmLauncher launcher, Context context, int taeType) {
        this.alarm = LaunchedAlarm.create();
        this.active = false;
        this.alarmSent = false;
        this.launcher = launcher;
        this.taeType = taeType;
        this.config = AlarmJobConfig.generate(PreferenceManager.getDefaultSharedPreferences(context));

        this.wakePhone = new WakePhone(context);
        this.connect = new Connect(context);

        this.wifiScan = new WifiScan(context);
        this.beaconScan = new BeaconScan(context, this.config);
        this.gpsScan = new GpsScan(context, this.config);

        this.sendPreAlarmTask = new AlarmLaunchTask("pre-alarm", this::sendPreAlarm);
        this.sendMainAlarmTask = new AlarmLaunchTask("main alarm", this::sendMainAlarm);
        this.sendLocationUpdateAlarmTask = new AlarmLaunchTask("location update", this::sendLocationUpdates);

        this.locationUpdatesLeftToSend = config.subsequentLocationUpdates;
    }

    public void start() {
        this.active = true;
        this.startElapsedRealtimeMs = SystemClock.elapsedRealtime();

        startImmediateTasks();
        scheduleLaunchTasks(); //right after the immediate tasks
        scheduleLaterTasks();  //later in time
        // The end timer is posted on its own handler rather than as a task, so clearing the task
        // list does not remove it; if the job is already inactive when it fires, quit does
        // nothing.
        scheduleJobEnd(this.config.getOverallJobTimeMs()); //will also cancel everything after given time
    }

    /**
     * Stops every task and reports a cancellation instead of a finish; the active check makes
     * repeated calls, or a call after the job ended, do nothing.
     */
    public void cancel() {
        if(!active) { return; }

        this.active = false;

        for(AlarmLaunchTask task : tasks) {
            task.quit();
        }
        tasks.clear();

        launcher.alarmLaunchJobWasCanceled(this);
    }

    private void startImmediateTasks() {
        ArrayList<AlarmLaunchTask> immediateTasks = new ArrayList<>();
        immediateTasks.add(new AlarmLaunchTask("wake phone", wakePhone));
        immediateTasks.add(new AlarmLaunchTask("connection", connect));

        for(AlarmLaunchTask task : immediateTasks) {
            task.schedule(0);
        }
        tasks.addAll(immediateTasks);
    }

    /**
     * All launch tasks run 100 ms after start, just after the immediate wake and connection tasks.
     * Beacon scanning is added only when configured, and WiFi and GPS scans only when location
     * data is sent.
     */
    private void scheduleLaunchTasks() {
        ArrayList<AlarmLaunchTask> launchTasks = new ArrayList<>();

        launchTasks.add(sendPreAlarmTask);

        if(config.runNativeBeaconScanningTask) {
            launchTasks.add(new AlarmLaunchTask("beaconScan", beaconScan));
        }

        if(config.includeLocationData) {
            launchTasks.add(new AlarmLaunchTask("wifi", wifiScan));
            launchTasks.add(new AlarmLaunchTask("gpsScan", gpsScan));
        }

        for(AlarmLaunchTask task : launchTasks) {
            task.schedule(100);
        }
        tasks.addAll(launchTasks);

    }

    private void scheduleLaterTasks() {
        sendMainAlarmTask.schedule(this.config.minDelayUntilMainAlarmMs);
        tasks.add(sendMainAlarmTask);
    }

    private void scheduleJobEnd(long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(this::quit, delayMs);
    }

    private void quit() {
        if(!active) { return; }

        this.active = false;

        for(AlarmLaunchTask task : tasks) {
            task.quit();
        }
        tasks.clear();

        launcher.alarmLaunchJobDidFinish(this);
    }

    /**
     * Sends the pre-alarm as the job's TAE type plus 1000. Returning 500 retries when there is no
     * service or connection manager, and a rejected or failed send reported by the callback
     * re-arms the task after 50 ms. Once the job is older than minDelayUntilMainAlarmMs it gives
     * up, because the main alarm is due.
     */
    private long sendPreAlarm() {
        L.i("Running Pre-alarm task ... ");
        if(this.getJobAgeMs() > this.config.minDelayUntilMainAlarmMs) {
            //no longer send Pre-alarm if already far enough into the job to send the Main one
            L.i("No longer trying to send Pre-alarm: Already time for main alarm reached.");
            return AlarmLaunchTask.ITaskPayload.DONE;
        }


        boolean messageSent = sendAlarmMessage(this.taeType + 1000, this.config, (state) -> {
            if(!active) {  //ignore all callbacks once the job is no longer active
                return;
            }

            switch(state) {
                case SENT:
                    L.i("Pre-alarm sent");
                    launcher.alarmLaunchJobDidSendPreAlarmMessage(this);
                    break;
                case CONFIRMED:
                    L.i("Pre-alarm confirmed");
                    break;
                case REJECTED:
                case SENDING_FAILED:
                    L.i("Pre-alarm sending failed (" + state + ")! Rescheduling...");
                    this.sendPreAlarmTask.schedule(50);
                    break;
            }
        });
        if(!messageSent) {
            return 500;
        }
        else {
            return AlarmLaunchTask.ITaskPayload.DONE;
        }
    }

    /**
     * Waits for a usable location by returning 200 ms retries, but only until
     * maxDelayUntilMainAlarmMs; after that the alarm is sent without one. With min 3000 and max
     * 8000 ms, tries start at 3 s and the alarm goes out by about 8 s at the latest.
     */
    private long sendMainAlarm() {
        if (!this.alarmLocationRequirementsMet() && this.getJobAgeMs() < this.config.maxDelayUntilMainAlarmMs) {
            L.i("Postponing alarm sending: location requirements not met yet");
            return 200;
        }

        boolean messageSent = sendAlarmMessage(this.taeType, this.config, (state) -> {
            L.i("Main alarm status update:" + state);

            if(!this.active) {  //ignore all callbacks once the job is no longer active
                return;
            }

            switch(state) {
                case SENT:
                    // once the main alarm has been sent, further sent updates are ignored
                    if(this.alarmSent) {
                        break;
                    }
                    L.h("MCALL", "... alarm sending succeeded!");
                    this.alarmSent = true;
                    // The update task is added to tasks here so that cancel and quit also stop it.
                    this.tasks.add(this.sendLocationUpdateAlarmTask);
                    this.sendLocationUpdateAlarmTask.schedule(this.config.delayForSubsequentLocationUpdates);
                    launcher.alarmLaunchJobDidSendMainAlarmMessage(this);
                    break;
                case CONFIRMED:
                    L.i("MCALL", "Alarm was confirmed by the server. Neat!");
                    break;
                case REJECTED:
                case SENDING_FAILED:
                    L.w("MCALL", "... alarm sending failed(" + state + ")! Rescheduling...");
                    this.sendMainAlarmTask.schedule(100);
                    break;
            }
        });

        if(!messageSent) {
            return 200;
        }

        L.i("MCALL", "Alarm passed on to the network. Awaiting success message...");
        return AlarmLaunchTask.ITaskPayload.DONE;

    }

    /**
     * The counter starts at subsequentLocationUpdates. With 4, the task sends on 3, 2, 1 and 0,
     * and the fifth run reaches -1 and ends the job 1 ms later; with 0, the first run ends it
     * without sending. Updates go out as TAE type 0 with no callback and the send result is
     * ignored, so a failed update is not retried.
     */
    private long sendLocationUpdates() {
        locationUpdatesLeftToSend--;
        if(locationUpdatesLeftToSend < 0) {
            L.i("MCALL", "All processing finished, scheduling job shutdown");
            scheduleJobEnd(1);
            return AlarmLaunchTask.ITaskPayload.DONE;
        }

        sendAlarmMessage(0, this.config, null);
        return this.config.delayForSubsequentLocationUpdates;
    }

    private boolean alarmLocationRequirementsMet() {
        if(!this.config.includeLocationData) {
            //no location data required =>requirements always met
            return true;
        }

        Location location = LocationService.getLatestLocation();
        // The allowed age grows with the job. At 3 s into the job a fix up to 5 s old passes, and
        // at 7 s a fix up to 7 s old passes, so a fix from about the job start stays acceptable
        // while waiting. Both checks are strict.
        long minLocationAgeMs = Math.max(MAX_VALID_LOCATION_AGE_MS, this.getJobAgeMs());

        // a recent enough location with sufficient accuracy is required
        boolean validAccuracy = (location != null)
                && (LocationUtil.getLocationAgeMs(location) < minLocationAgeMs)
                && (location.getAccuracy() < this.config.maxValidLocationAccuracyM);

        return validAccuracy;
    }

    /**
     * Returns true once the message is handed to the connection manager, not when it is delivered;
     * delivery is reported through callback. Location data is attached only when the config asks
     * for it.
     */
    private static boolean sendAlarmMessage(int taeType,
                                     AlarmJobConfig config,
                                     TaeSendingCallback callback) {
        final MobiService mobiService = NReceiver.getMobiService();
        if(mobiService == null) {
            return false;
        }

        final ConnectionManager mgr = mobiService.getConnectionManager();
        if (mgr == null) {
            return false;
        }

        logBeaconScanDiagnostics(config);
        mgr.sendTAE(taeType, callback, config.includeLocationData ? mobiService.getLocationData() : null);

        return true;
    }

    /**
     * Runs before every send, but only when native beacon scanning is configured.
     */
    private static void logBeaconScanDiagnostics(AlarmJobConfig config) {
        if (!config.runNativeBeaconScanningTask) {
            return;
        }

        AndroidApiBeaconService beaconService = AndroidApiBeaconService.getInstance();
        if(beaconService == null) {
            L.w("No beacon scan service available! Not logging summary");
            return;
        }
        beaconService.logScanSummary();
    }

    /**
     * elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes, so the job age
     * stays correct while the phone sleeps.
     */
    private long getJobAgeMs() {
        return SystemClock.elapsedRealtime() - this.startElapsedRealtimeMs;
    }
}
