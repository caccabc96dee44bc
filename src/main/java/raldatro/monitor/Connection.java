package raldatro.monitor;

/**
 * The GATT link to one device, as a ConnectionStateListener sees it.
 */
public interface Connection {

    boolean isConnected();

    boolean isConnecting();
}
