/*
 * Runs delayed jobs on a given looper while holding a partial wake lock, so pending work keeps the
 * CPU awake until it has run. postDelayed stores each job with an absolute wall-clock trigger time
 * and starts a check pass. check runs every job that is due, then either releases the lock once
 * the list is empty or polls again 5 ms later. removeCallbacks drops jobs and releases the lock
 * when nothing is left.
 */
package at.newvoice.mobicall.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

public class AggroBackgroundHandler {
    private final Handler handler;
    private final PowerManager.WakeLock wakeLock;
    /**
     * Shared between callers and the looper thread; every access synchronizes on this list.
     */
    private final List<Job> jobs = new ArrayList<>();

    public AggroBackgroundHandler(Looper looper, PowerManager powerManager) {
        this.handler = new Handler(looper);

        this.wakeLock = powerManager.newWakeLock(
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK,
                AggroBackgroundHandler.class.getCanonicalName());
    }

    public void postDelayed(Runnable toRun, long delayMs) {
        synchronized (this.jobs) {
            this.jobs.add(new Job(toRun, System.currentTimeMillis() + delayMs));

            if (!this.wakeLock.isHeld()) {
                this.wakeLock.acquire();
            }
        }

        // Posted without delay, so timing comes from comparing trigger times inside check rather
        // than from the handler's own delay.
        this.handler.post(this::check);
    }

    public void removeCallbacks(Runnable ensureRemoved) {
        synchronized (this.jobs) {
            for (int i = this.jobs.size() - 1; i >= 0; --i) {
                if (this.jobs.get(i).toRun == ensureRemoved) {
                    this.jobs.remove(i);
                }
            }

            if (this.jobs.isEmpty() && this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
        }
    }

    private void check() {
        synchronized (this.jobs) {
            for (int i = this.jobs.size() - 1; i >= 0; --i) {
                // A job run below may call removeCallbacks on this same thread, since the lock is
                // reentrant. That shrinks the list, so indices past its new end are skipped.
                if (i >= this.jobs.size()) {
                    continue;
                }
                final Job j = this.jobs.get(i);
                if (j.isTriggerTimeReached()) {
                    this.jobs.remove(i).toRun.run();
                }
            }

            if (this.jobs.isEmpty()) {
                if (this.wakeLock.isHeld()) {
                    this.wakeLock.release();
                }
            } else {
                // Polling every 5 ms means a job fires within a few milliseconds after its trigger
                // time.
                this.handler.postDelayed(this::check, 5);
            }
        }
    }

    private static class Job {
        final Runnable toRun;
        final long triggerTimeSystemMillis;

        private Job(Runnable toRun, long triggerTimeSystemMillis) {
            this.toRun = toRun;
            this.triggerTimeSystemMillis = triggerTimeSystemMillis;
        }

        public boolean isTriggerTimeReached() {
            return System.currentTimeMillis() >= this.triggerTimeSystemMillis;
        }
    }
}
