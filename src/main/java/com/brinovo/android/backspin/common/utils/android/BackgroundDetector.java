/*
 * Counts started activities through the lifecycle callbacks it registers on construction, and
 * calls the listener only when that count moves between 0 and 1. The count starts at 0, so
 * isInBackgroundMode is true before any activity starts, and no event arrives until the first
 * start.
 */
package com.brinovo.android.backspin.common.utils.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells its listener when the app goes to the background (no activity started) and back.
 */
public class BackgroundDetector implements Application.ActivityLifecycleCallbacks {

    public interface BackgroundDetectionListener {
        void onBackgroundModeChanged(boolean background);
    }

    private final BackgroundDetectionListener listener;
    private int startedActivities;

    public BackgroundDetector(Application application, BackgroundDetectionListener listener) {
        this.listener = listener;
        application.registerActivityLifecycleCallbacks(this);
    }

    public boolean isInBackgroundMode() {
        return startedActivities == 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // When activity A opens B, B starts before A stops, so the count goes 1, 2, 1 and no event
        // fires.
        if (startedActivities++ == 0) listener.onBackgroundModeChanged(false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedActivities == 0) listener.onBackgroundModeChanged(true);
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityResumed(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
