/*
 * Turns raw press and release events into triggers. DoublePressRecognizer fires its job when a
 * release follows two presses within 1.2 seconds. LongPressRecognizer fires its job when a press
 * is held for 2 seconds without a release. Both implement IPressRecognizer, so callers feed
 * onPressed and onReleased in event order.
 */
package at.newvoice.mobicall.utils;

import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;

import java.util.ArrayDeque;

public class PressRecognizers {
    public static class DoublePressRecognizer implements IPressRecognizer {
        private static final long DOUBLE_PRESS_TIME_MS = 1200;

        private final Runnable triggerJob;
        private final ArrayDeque<Long> downHistory = new ArrayDeque<>();

        public DoublePressRecognizer(Runnable triggerJob) {
            this.triggerJob = triggerJob;
        }

        @Override
        public void onPressed() {
            this.downHistory.add(System.currentTimeMillis());
            // Only the five most recent presses are kept.
            if (this.downHistory.size() > 5) {
                this.downHistory.removeFirst();
            }
        }

        @Override
        public void onReleased() {
            final long releaseTimestamp = System.currentTimeMillis();
            int recentDowns = 0;
            for (Long downTimestamp : this.downHistory) {
                final long delta = releaseTimestamp - downTimestamp;
                // Example: presses at 0 and 800 ms with a release at 900 ms give deltas of 900 and
                // 100, both under 1_200. The job runs, and the history is cleared so those presses
                // cannot count again.
                if (delta < DOUBLE_PRESS_TIME_MS) {
                    ++recentDowns;
                }
            }
            if (recentDowns >= 2) {
                this.downHistory.clear();
                triggerJob.run();
            }
        }
    }

    public static class LongPressRecognizer implements IPressRecognizer {
        private static final long LONG_PRESS_TIME_MS = 2_000;

        private final AggroBackgroundHandler mainThreadHandler;
        private final Runnable triggerJob;

        public LongPressRecognizer(Context context, Runnable triggerJob) {
            // AggroBackgroundHandler holds a wake lock while the trigger is pending, keeping the
            // CPU awake until it fires or is cancelled.
            this.mainThreadHandler = new AggroBackgroundHandler(
                    Looper.getMainLooper(),
                    (PowerManager) context
                            .getApplicationContext()
                            .getSystemService(Context.POWER_SERVICE)
            );

            this.triggerJob = triggerJob;
        }

        @Override
        public void onPressed() {
            // Cancelling first means a repeated press restarts the 2 second timer instead of
            // scheduling a second trigger.
            this.mainThreadHandler.removeCallbacks(this.triggerJob);
            this.mainThreadHandler.postDelayed(this.triggerJob, LONG_PRESS_TIME_MS);
        }

        @Override
        public void onReleased() {
            // A release before 2 seconds cancels the pending trigger; after the trigger has fired,
            // there is nothing left to remove.
            this.mainThreadHandler.removeCallbacks(this.triggerJob);
        }
    }

    interface IPressRecognizer {
        void onPressed();

        void onReleased();
    }
}
