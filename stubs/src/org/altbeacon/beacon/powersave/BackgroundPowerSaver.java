// Stand-in for the AltBeacon library: the called members only. Puts the BeaconManager into
// background mode (its slower scan periods) while none of the app's activities is started.
package org.altbeacon.beacon.powersave;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import org.altbeacon.beacon.BeaconManager;

public class BackgroundPowerSaver implements Application.ActivityLifecycleCallbacks {
    private final BeaconManager mBeaconManager;
    private int mStartedActivities;

    public BackgroundPowerSaver(Context context) {
        mBeaconManager = BeaconManager.getInstanceForApplication(context);
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mStartedActivities++ == 0) mBeaconManager.setBackgroundMode(false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--mStartedActivities == 0) mBeaconManager.setBackgroundMode(true);
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityResumed(Activity activity) { }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
