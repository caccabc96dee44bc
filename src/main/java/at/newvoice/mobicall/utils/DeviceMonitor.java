/*
 * Detects delayed execution by scheduling a job 30 seconds ahead on the main looper, measuring how
 * late it actually runs against the wall clock, and classifying that lateness as a DozeState. Each
 * measurement logs power-save, idle and interactive state where the API allows, and warns when the
 * app is background restricted. It then schedules the next measurement, so after start the cycle
 * repeats. A receiver registered at start only logs power-related broadcasts. getInstance hands
 * out one shared instance.
 */
package at.newvoice.mobicall.utils;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import at.newvoice.mobicall.NApplication;

import ch.newvoice.mobicall.log.L;

public class DeviceMonitor {
    public enum DozeState {NONE, MINOR, MAJOR}

    private final static long MEASURE_DURATION_MS = 30_000L;
    private static DeviceMonitor instance;
    private final Handler mainThreadHandler;
    private DozeState dozeState;
    /**
     * Wall-clock time at which measureEndJob would run if the main thread were not delayed.
     */
    private long expectedTimeStamp;
    private final BroadcastReceiver monitoringBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            L.i("DeviceMonitor: Device state broadcast received: " + intent.getAction());
        }
    };
    private boolean started;

    public DeviceMonitor() {
        this.mainThreadHandler = new Handler(Looper.getMainLooper());
        this.dozeState = DozeState.NONE;
        this.started = false;
    }

    public void start() {
        // Only the first call schedules and registers; later calls just log, so the receiver is
        // registered at most once.
        if (this.started) {
            L.w("Can NOT restart DeviceMonitor. Already running.");
            return;
        }
        this.started = true;

        scheduleMeasuring();

        registerBroadcastReceiver();
    }

    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();

        // The device idle broadcast exists only from API 23 (M).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        }

        filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);

        NApplication.CONTEXT.registerReceiver(this.monitoringBroadcastReceiver, filter);
    }

    private void scheduleMeasuring() {
        // Cancelling first keeps at most one measurement pending.
        this.mainThreadHandler.removeCallbacks(this.measureEndJob);

        this.expectedTimeStamp = System.currentTimeMillis() + MEASURE_DURATION_MS;
        this.mainThreadHandler.postDelayed(this.measureEndJob, MEASURE_DURATION_MS);
    }

    /**
     * Field initializers run before the constructor body, so this Runnable already exists when
     * start schedules it.
     */
    private final Runnable measureEndJob = new Runnable() {
        @Override
        public void run() {
            // Lateness in milliseconds. For example, running 1_500 ms after expectedTimeStamp
            // gives 1_500, which is at least 50 but under 2_000, so the state is MINOR.
            final long duration = System.currentTimeMillis() - expectedTimeStamp;
            if (duration < 50) {
                dozeState = DozeState.NONE;
            } else if (duration < 2_000) {
                dozeState = DozeState.MINOR;
                // Inside the anonymous class, this refers to the Runnable, so the logged hash
                // identifies the job object.
                L.d("DeviceMonitor " + this.hashCode() + ": Minor delays (heavy CPU load?).");
            } else {
                dozeState = DozeState.MAJOR;
                L.d("DeviceMonitor " + this.hashCode() + ": MAJOR delays. (timeDilation: " + duration + ")");
            }

            if (Build.VERSION.SDK_INT >= 23) {
                PowerManager powerManager = (PowerManager) NApplication.CONTEXT
                        .getSystemService(Context.POWER_SERVICE);
                if (powerManager == null) {
                    L.e("DeviceMonitor" + this.hashCode() + ": .. No power manager available.");
                } else {
                    L.d("DeviceMonitor" + this.hashCode() + ": .. in PowerSaveMode: " + powerManager.isPowerSaveMode()
                            + ", idle: " + powerManager.isDeviceIdleMode()
                            + ", interactive: " + powerManager.isInteractive());
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ActivityManager am = (ActivityManager) NApplication.CONTEXT
                        .getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    if (am.isBackgroundRestricted()) {
                        L.e("!!! is in background restricted mode! " +
                                "Will not receive push messages! !!!");
                    }
                }
            }

            scheduleMeasuring();
        }
    };

    /**
     * Created lazily on the first call; synchronized so concurrent first calls share one instance.
     */
    public static synchronized DeviceMonitor getInstance() {
        if (instance == null) {
            instance = new DeviceMonitor();
        }
        return instance;
    }
}
