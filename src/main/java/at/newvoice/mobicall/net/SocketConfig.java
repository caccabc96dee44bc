/*
 * Immutable connection settings for one server. NetUtil.createSocket reads the host, the port and
 * the TLS flag from it.
 */
package at.newvoice.mobicall.net;

public class SocketConfig {

    final boolean isMasterServer;
    final String socketHost;
    final int socketPort;
    final boolean tlsEnabled;

    SocketConfig(boolean serverPrimary, String socketHost, int socketPort,
                 boolean tlsEnabled) {
        this.socketHost = socketHost;
        this.socketPort = socketPort;
        this.tlsEnabled = tlsEnabled;
        this.isMasterServer = serverPrimary;
    }
}
