/*
 * Tracks whether the app has any started activity, and treats it as still in the foreground for
 * 400 ms after the last stop. It also remembers the most recently resumed activity. It registers
 * itself for activity lifecycle callbacks when constructed. The start and stop callbacks keep the
 * count, and the resume and pause callbacks keep the weak reference.
 */
package at.newvoice.mobicall.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import at.newvoice.mobicall.NApplication;

import ch.newvoice.mobicall.log.L;

import java.lang.ref.WeakReference;

public class ForegroundChecker implements Application.ActivityLifecycleCallbacks {
    private static final long MIN_TIME_UNTIL_BACKGROUND_MS = 400;

    private WeakReference<Activity> latestResumedActivity = new WeakReference<>(null);
    private int activitiesStarted = 0;
    private long lastActivityStopTimestamp = 0;

    public ForegroundChecker(NApplication application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    public boolean isInForeground() {
        // Example: with no started activities and the last stop 300 ms ago, this returns true; at
        // 500 ms it returns false.
        return this.activitiesStarted > 0
                || System.currentTimeMillis() - this.lastActivityStopTimestamp < MIN_TIME_UNTIL_BACKGROUND_MS;
    }

    public Activity getLatestResumedActivity() {
        return this.latestResumedActivity.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++this.activitiesStarted;
        L.d("Activity started. Overall started now: " + this.activitiesStarted);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Held weakly so this tracker never keeps a finished activity alive.
        this.latestResumedActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clears only when the paused activity is the one recorded, so a resume of another
        // activity that was recorded first is not lost.
        if (activity == this.latestResumedActivity.get()) {
            this.latestResumedActivity = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped so a stop without a counted start never makes the count negative.
        this.activitiesStarted = Math.max(0, this.activitiesStarted - 1);
        this.lastActivityStopTimestamp = System.currentTimeMillis();
        L.d("Activity stopped. Left started: " + this.activitiesStarted);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
