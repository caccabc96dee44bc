package raldatro.monitor;

public interface ConnectionStateListener {

    /**
     * @param state the BluetoothProfile state (STATE_CONNECTED, STATE_CONNECTING, STATE_DISCONNECTED)
     */
    void onConnectionStateChanged(Connection connection, int state);
}
