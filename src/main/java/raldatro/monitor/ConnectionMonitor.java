/*
 * Connects the shared Device on start() and disconnects it on stop(), and stays registered as that
 * device's state listener in between. Each state change goes to the optional listener. A
 * disconnect while started with keep-alive posts a delayed connect on the main looper, and stop()
 * cancels it.
 */
package raldatro.monitor;

import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import raldatro.Device;
import raldatro.util.RaldatroLogger;

/**
 * Holds the connection to one device open while started and reports each change of its state.
 * With keep-alive set, a lost link is connected again after RECONNECT_DELAY_MS.
 */
public class ConnectionMonitor implements Device.StateListener {

    static final long RECONNECT_DELAY_MS = 5000;

    private final Device device;
    /**
     * Bound to the main looper, so delayed reconnects run on the main thread; stop() drops every
     * pending one with removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ConnectionStateListener listener;
    private boolean keepAlive;
    private boolean started;

    public ConnectionMonitor(Device device) {
        this.device = device;
    }

    public void setOnConnectionStateListener(ConnectionStateListener listener) {
        this.listener = listener;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void start() {
        started = true;
        device.addStateListener(this);
        device.connect();
    }

    public void stop() {
        started = false;
        handler.removeCallbacksAndMessages(null);
        device.removeStateListener(this);
        device.disconnect();
    }

    @Override
    public void onStateChanged(Device device, int state) {
        if (listener != null) {
            listener.onConnectionStateChanged(device, state);
        }
        if (state == BluetoothProfile.STATE_DISCONNECTED && started && keepAlive) {
            RaldatroLogger.d("Link lost, reconnecting " + device.getAddress());
            handler.postDelayed(() -> {
                // Checked again when the task runs, so a monitor stopped in the meantime does not
                // connect again.
                if (started) device.connect();
            }, RECONNECT_DELAY_MS);
        }
    }
}
