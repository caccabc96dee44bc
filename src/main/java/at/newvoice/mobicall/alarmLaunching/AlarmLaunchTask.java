/*
 * Runs a payload on the main looper after a delay and keeps re-running it at whatever delay the
 * payload returns. This continues until the payload returns DONE or the task is quit.
 */
package at.newvoice.mobicall.alarmLaunching;

import android.os.Handler;
import android.os.Looper;

import ch.newvoice.mobicall.log.L;

class AlarmLaunchTask {
    private final Handler mainThreadHandler;
    private boolean running;
    private final String name;

    private final ITaskPayload task;

    public AlarmLaunchTask(String name, ITaskPayload task) {
        this.name = name;
        this.mainThreadHandler = new Handler(Looper.getMainLooper());
        this.running = false;
        this.task = task;
    }

    void schedule(long delayMs) {
        this.running = true;
        // Removing any pending post first keeps at most one run queued, so rescheduling restarts
        // the delay instead of adding a second run.
        mainThreadHandler.removeCallbacks(payloadRunnable);
        mainThreadHandler.postDelayed(payloadRunnable, delayMs);
    }

    void quit() {
        this.running = false;
        mainThreadHandler.removeCallbacks(payloadRunnable);
    }

    interface ITaskPayload {

        // constant that the task payload can return to mark the task as finished
        long DONE = -1;

        /**
         *
         * @return -1 if done now, otherwise millisecond delay until being called again
         */
        long tryNow();
    }

    private final Runnable payloadRunnable = new Runnable() {
        @Override
        public void run() {
            if(!running) { return; }

            // If tryNow throws, this default stands and the payload is retried after 500 ms.
            long retryMs = 500;
            try {
                retryMs = AlarmLaunchTask.this.task.tryNow();
            }
            catch(Exception e) {
                L.e("MCALL", "Exception when trying task" + AlarmLaunchTask.this.name + "! Rescheduling..", e);
            }
            if(retryMs != ITaskPayload.DONE) {
                mainThreadHandler.postDelayed(this, retryMs);
            }
        }
    };
}
