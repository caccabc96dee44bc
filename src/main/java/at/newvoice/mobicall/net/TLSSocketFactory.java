/*
 * SSLSocketFactory wrapper whose sockets come from a TLS context built with MyServerTrustManager
 * over an empty BKS key store. Each SSLSocket it returns is restricted to TLSv1.1 and TLSv1.2.
 * Every createSocket overload delegates to the internal factory and passes the result through
 * enableTLSOnSocket, while the cipher-suite queries delegate unchanged. NetUtil uses the
 * no-argument overload and connects the socket itself.
 */
package at.newvoice.mobicall.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class TLSSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory internalSSLSocketFactory;

    public TLSSocketFactory() throws
            KeyManagementException, NoSuchAlgorithmException, KeyStoreException {

        SSLContext context = SSLContext.getInstance("TLS");
        // Loading with a null stream and a null password initialises the store empty. Load
        // failures are rethrown as KeyStoreException, so the constructor's throws list stays
        // narrow.
        KeyStore trustStore = KeyStore.getInstance("BKS");
        try {
            trustStore.load(null, null);
        } catch (IOException | CertificateException e) {
            throw new KeyStoreException(e);
        }

        // Null key managers mean no client certificate is offered, and a null SecureRandom selects
        // the default source.
        context.init(null, new TrustManager[]{new MyServerTrustManager(trustStore)}, null);
        internalSSLSocketFactory = context.getSocketFactory();

    }

    @Override
    public String[] getDefaultCipherSuites() {
        return internalSSLSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return internalSSLSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Sockets that are not SSLSockets pass through unchanged. For SSL sockets the enabled
     * protocols are replaced, not extended, so every other version is off for that socket.
     */
    private Socket enableTLSOnSocket(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        }
        return socket;
    }
}
