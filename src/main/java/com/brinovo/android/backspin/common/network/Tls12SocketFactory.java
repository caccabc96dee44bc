/*
 * Wraps another SSLSocketFactory so that each socket its createSocket overloads return, when it is
 * an SSLSocket, has only TLSv1.2 enabled. enableTls12OnPreLollipop builds a TLSv1.2 context
 * through createTls120SSLContext, wraps that context's factory in this class and installs it on an
 * OkHttp builder. Every socket is made by the delegate and then passed through patch; the cipher
 * suite queries go straight to the delegate.
 */
package com.brinovo.android.backspin.common.network;

import android.os.Build;

import com.brinovo.android.backspin.common.log.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;

/**
 * OkHttp client supporting TLS 1.2 on older platforms (Android 21 or lower).
 * Using SSLSocketFactory, which is set as 'sslSocket', first creates a SSL
 * socket, then patch it (changing {@code setEnabledProtocols}) before returning.
 */
public class Tls12SocketFactory extends SSLSocketFactory {

    /**
     * Used both as the protocol name for the SSLContext and as the full list given to
     * setEnabledProtocols.
     */
    private static final String[] TLS_V12_ONLY = {"TLSv1.2"};

    final SSLSocketFactory delegate;

    public Tls12SocketFactory(final SSLSocketFactory base) {
        delegate = base;
    }

    /**
     * The three nulls make init use the platform's default key managers, trust managers and random
     * source. A missing protocol or a failed init is logged and yields null rather than an
     * exception.
     */
    public static SSLContext createTls120SSLContext() {
        try {
            final SSLContext sslContext = SSLContext.getInstance(TLS_V12_ONLY[0]);
            sslContext.init(null, null, null);
            return sslContext;
        } catch (final Exception exc) {
            Logger.Network.e("Error while trying to enforce TLS v1.2", exc);

            return null;
        }
    }

    /**
     * Enables TLS v1.2 when creating SSLSockets.
     * <p/>
     * On API 21 and lower, TLS v1.2 might be supported but not enabled,
     * so it is enabled explicitly here (Workaround).
     * Returns null if the socket factory could not be set.
     */
    @SuppressWarnings("Convert2Diamond")
    public static OkHttpClient.Builder enableTls12OnPreLollipop(final OkHttpClient.Builder client) {
        // Newer platforms get the builder back unchanged, and so does the case where no context
        // could be built. The caller gets null only when installing the factory throws.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            final SSLContext sslContext = createTls120SSLContext();
            if (sslContext != null) {
                try {
                    client.sslSocketFactory(new Tls12SocketFactory(sslContext.getSocketFactory()));
                } catch (final Exception exc) {
                    Logger.Network.e("Error while trying to enforce TLS v1.2", exc);
                    return null;
                }
            }
        }
        return client;
    }

    @Override
    public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException {
        // This layered overload wraps an already connected socket, and its result is patched like
        // the others before the caller gets it.
        return patch(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException, UnknownHostException {
        return patch(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException, UnknownHostException {
        return patch(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        return patch(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
        return patch(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Plain sockets pass through untouched. Setting TLS_V12_ONLY turns off every other protocol on
     * the socket, newer ones included.
     */
    private Socket patch(final Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(TLS_V12_ONLY);
        }
        return socket;
    }
}
