/*
 * Combines the master and supervisor connection states into one connected flag, true when either
 * is up. setConnected records one side and tells listeners only when the combined flag flips.
 * Calls from other threads are re-posted to the main thread, so the two flags are only read and
 * written there.
 */
package at.newvoice.mobicall.net;

import android.os.Handler;
import android.os.Looper;

import at.newvoice.mobicall.utils.ListenerList;

import ch.newvoice.mobicall.log.L;

/**
 * This class is a helper that allows to compute the connected state across master and supervisor connections.
 * Listeners are only notified when the combined connected state changes.
 */
public class ConnectionMonitor {
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private boolean isMasterConnected;
    private boolean isSupervisorConnected;
    private final ListenerList<IConnectionListener> listenerList = new ListenerList<>();
    private final ConnectionManager connectionManager;

    ConnectionMonitor(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    public ListenerList<IConnectionListener> getListenerList() {
        return listenerList;
    }

    void setConnected(final boolean master, final boolean connected) {
        // When called off the main thread, the same call is queued on it and returns at once, so
        // the state changes later, not during this call.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            mainThreadHandler.post(() -> setConnected(master, connected));
            return;
        }

        boolean before = hasAnyConnection();
        if (master) {
            isMasterConnected = connected;
        } else {
            isSupervisorConnected = connected;
        }
        boolean after = hasAnyConnection();

        // Example: the master is up and the supervisor drops; the flag stays true before and
        // after, so no listener is called.
        if (before == after) {
            return; // nothing changed
        }

        L.h("Connectivity changed to: " + after);

        // Listeners receive the new combined value, not the state of the side that changed.
        listenerList.runPerElement(listener -> listener.onConnectivityChanged(connectionManager, after));
    }

    private boolean hasAnyConnection() {
        return isMasterConnected || isSupervisorConnected;
    }

    public interface IConnectionListener {
        void onConnectivityChanged(ConnectionManager connectionManager, boolean connected);
    }
}
