/*
 * Checks that pressing the launch button on LockScreenActivity and holding it for four seconds
 * sends exactly one broadcast with the NV_BROADCAST_TAE action. That broadcast's type extra must
 * be the lock-screen red-button value. Only broadcasts with that action are counted, so any other
 * broadcast the screen sends does not count.
 */
package at.newvoice.mobicall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.alarmLaunching.TaeAlarmBroadcast;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Holding the red button on the lock-screen panel launches the red-button alarm. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    /**
     * Reads every broadcast the shadowed application context has recorded so far and keeps only
     * those with the TAE action.
     */
    private List<Intent> taeBroadcasts() {
        return shadowOf(NApplication.CONTEXT).getBroadcastIntents().stream()
                .filter(i -> TaeAlarmBroadcast.NV_BROADCAST_TAE.equals(i.getAction())).collect(Collectors.toList());
    }

    private void touch(LockScreenActivity activity, int action) {
        long now = SystemClock.uptimeMillis();
        // Sends a single event of the given kind at point (1, 1) with no meta state; the test
        // sends only ACTION_DOWN and never ACTION_UP, so the button stays pressed.
        activity.findViewById(R.id.launch_alarm_button).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void holdingRedLaunchesTheRedButtonAlarm() {
        ScreenTestHost.start();
        LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class).setup().get();

        touch(activity, MotionEvent.ACTION_DOWN);
        // Moves the main looper's clock ahead four seconds so that tasks posted with a delay while
        // the button is held get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertEquals(1, taeBroadcasts().size());
        // If the type extra were missing, the default of 0 would be returned, and the comparison
        // would fail unless the red-button constant were also 0.
        assertEquals(TaeAlarmBroadcast.LAUNCH_LOCK_SCREEN_RED_BUTTON, taeBroadcasts().get(0).getIntExtra(TaeAlarmBroadcast.NV_BROADCAST_TAE_TYPE, 0));
    }
}
