package at.newvoice.mobicall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import ch.newvoice.mobicall.log.L;

/**
 * Knox PTT actions and this app's own PTT actions are handled the same way.
 */
public class KnoxAlarmButtonReceiver extends BroadcastReceiver
{
    private static final String DEFAULT_PRESS_ACTION = "com.samsung.android.knox.intent.action.PTT_PRESS";
    private static final String DEFAULT_RELEASE_ACTION = "com.samsung.android.knox.intent.action.PTT_RELEASE";
    private static final String PRESS_ACTION = "ch.newvoice.mobicall.PTT_PRESS";
    private static final String RELEASE_ACTION = "ch.newvoice.mobicall.PTT_RELEASE";

    private static final long LONG_PRESS_TIME_MS = 2000;

    private static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * removeCallbacks matches by identity, so press and release must use this one stored Runnable.
     * A new method reference would never be removed. It is static because the manifest receiver
     * gets a new instance for each broadcast, the press and the release included.
     */
    private static final Runnable triggerAlarmJob = KnoxAlarmButtonReceiver::triggerAlarm;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        L.i("Knox broadcast received: " + intent);
        String action = intent.getAction();
        if (RELEASE_ACTION.equals(action) || DEFAULT_RELEASE_ACTION.equals(action)) {
            processReleased();
        } else if (PRESS_ACTION.equals(action) || DEFAULT_PRESS_ACTION.equals(action)) {
            processPressed();
        } else {
            L.w("Received unknown action: " + action + ". Ignored.");
        }
    }

    // The alarm fires only if the button is held for LONG_PRESS_TIME_MS
    private void processPressed()
    {
        // Removing first means a repeated press restarts the 2000 ms window instead of queuing a
        // second alarm.
        mainThreadHandler.removeCallbacks(triggerAlarmJob);
        mainThreadHandler.postDelayed(triggerAlarmJob, LONG_PRESS_TIME_MS);
    }

    private void processReleased()
    {
        // A release within 2000 ms cancels the alarm. A later release does nothing, because the
        // alarm has already been sent.
        mainThreadHandler.removeCallbacks(triggerAlarmJob);
    }

    private static void triggerAlarm()
    {
        L.h("Triggering Alarm from red button press!");
        Intent intent = new Intent("at.newvoice.mobicall.INTENT_ACTION_EXTRA_BUTTON_LAUNCH_TAE");
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(NApplication.CONTEXT.getPackageName());
        intent.putExtra("at.newvoice.mobicall.INTENT_ACTION_EXTRA_BUTTON_LAUNCH_TAE_EXTRA", 164);
        NApplication.CONTEXT.sendBroadcast(intent);
    }
}
