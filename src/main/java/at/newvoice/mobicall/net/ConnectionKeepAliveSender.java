/*
 * Keeps one connection, master or supervisor, alive and detects when it has gone silent, using two
 * jobs on the main-thread handler. Each received message, and onConnected, stamps the time and
 * restarts both jobs. The keep-alive job sends one keep-alive 30 s after the last receipt, and the
 * timeout job checks 50.05 s after it. A reply resets both timers; with no reply the timeout job
 * disconnects and cancels the pending keep-alive, so nothing fires again until the next
 * onConnected.
 */
package at.newvoice.mobicall.net;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import at.newvoice.mobicall.MobiService;

import ch.newvoice.mobicall.log.L;

/**
 * This class is responsible to send regular keep alive messages over an established connection.
 * If an established connection does not receive a message response in time, then the connection is terminated.
 */
class ConnectionKeepAliveSender {
    /**
     * All jobs run on the main looper, so the fields they read are touched from the main thread
     * when the callers are on it too.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Uses elapsedRealtime, which is monotonic, so changes to the wall clock do not trigger or
     * delay the timeout.
     */
    private long lastNetworkingSuccessTimeStamp = 0;
    private boolean connected = false;
    private ConnectionManager mConnectionManager;
    private boolean mMasterConnection;

    /**
     * Runs once per reschedule; it does not re-post itself, so a further keep-alive is only sent
     * once a message arrives.
     */
    private final Runnable sendKeepAliveJob = () -> {
        if (connected) {
            L.i("Sending scheduled keep alive (" + connectionName() + ")..");
            mConnectionManager.sendKeepAlive(mMasterConnection);
        }
    };

    private final Runnable connectionTimedOutJob = () -> {
        if (connected) {
            // Guards against the job running before 30 s of silence have passed; it then does
            // nothing and is not re-posted.
            if (SystemClock.elapsedRealtime() < lastNetworkingSuccessTimeStamp + RECEIVE_TIMEOUT_MS) {
                L.w("Not running disconnect job yet(" + connectionName() + "): Time out not reached. Scheduling ok?");
            } else {
                // Only the master connection sets the service's toast flag before it disconnects.
                if (mMasterConnection) {
                    MobiService.suppressConnectionToast = true;
                }
                L.w("Connection timeout reached (" + connectionName() + "). Did not receive any message response in time!");

                mConnectionManager.disconnect(mMasterConnection, !mMasterConnection);
                // remove send keep alive callback
                // it is scheduled again as soon as we reconnect
                mainThreadHandler.removeCallbacks(sendKeepAliveJob);
            }
        }
    };

    private static final long TIME_BETWEEN_KEEP_ALIVE_MS = 30000; // 30 seconds
    private static final long RECEIVE_TIMEOUT_MS = 30000;
    /**
     * Longer than RECEIVE_TIMEOUT_MS, so a check after a receipt at t=0 runs at t=50.05 s, which
     * is 20.05 s after the keep-alive sent at t=30 s; 50.05 ≥ 30, so without a reply it
     * disconnects.
     */
    private static final long TIME_BETWEEN_RECEIVE_TIMEOUT_CHECKS_MS = 50050;

    public ConnectionKeepAliveSender(ConnectionManager connectionManager, boolean masterConnection) {
        this.mConnectionManager = connectionManager;
        this.mMasterConnection = masterConnection;
    }

    public void onConnected() {
        this.connected = true;
        onMessageReceived();
        onMessageSent();
    }

    public void onMessageSent() {

    }

    /**
     * Should be called when a message is received.
     */
    public void onMessageReceived() {
        processSuccessfulNetworking();
    }

    public void onDisconnected() {
        connected = false;
        // Cancels both pending jobs; the connected flag also stops any job that is already
        // dequeued.
        mainThreadHandler.removeCallbacks(sendKeepAliveJob);
        mainThreadHandler.removeCallbacks(connectionTimedOutJob);
    }

    public boolean isConnected() {
        return connected;
    }

    private void processSuccessfulNetworking() {
        lastNetworkingSuccessTimeStamp = SystemClock.elapsedRealtime();

        // Removing before posting keeps at most one pending instance of each job.
        mainThreadHandler.removeCallbacks(connectionTimedOutJob);
        mainThreadHandler.postDelayed(connectionTimedOutJob, TIME_BETWEEN_RECEIVE_TIMEOUT_CHECKS_MS);

        mainThreadHandler.removeCallbacks(sendKeepAliveJob);
        mainThreadHandler.postDelayed(sendKeepAliveJob, TIME_BETWEEN_KEEP_ALIVE_MS);
    }

    private String connectionName() {
        return mMasterConnection ? "MASTER" : "Supervisor";
    }


}
