/*
 * Static helpers for the network layer: millisecond timeouts, launch-type codes, two byte-array
 * file writers, the socket factory used to reach the master or fallback port, and a broadcast that
 * reports connection errors inside the app. The file writers log failures instead of throwing
 * them. Socket creation lets IOException reach the caller.
 */
package at.newvoice.mobicall.net;

import android.content.Intent;

import at.newvoice.mobicall.NApplication;

import ch.newvoice.mobicall.log.L;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetUtil {

    public static final long LOGIN_TIMEOUT_MS = 10 * 1000;

    public static final int KEEP_ALIVE_TIMEOUT_MS = 30 * 1000;

    public static final int DISCONNECT_TIMEOUT_MS = 50 * 1000;

    public static final int LAUNCH_TYPE_ALARM = 100;

    public static final int LAUNCH_TYPE_TASK = 101;

    public static final int LAUNCH_TYPE_CAMERA = 102;

    public static final int LAUNCH_TYPE_TAE = 103;

    public static final int LAUNCH_TYPE_CALL = 104;

    private NetUtil() {

        super();

    }

    /**
     * Appends the bytes to the file at the given path, creating the file if it does not exist. An
     * IOException is logged and swallowed, so the caller cannot tell whether the bytes were
     * written.
     */
    public static void writeAppendToTempFile(byte[] data, String name) {
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(name, true);
            os.write(data);
        } catch (IOException e) {
            L.e(e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    L.e(e);
                }
            }
        }
    }

    /**
     * Overwrites the file and returns its name, or returns null if opening or writing fails. A
     * failed close after a successful write is ignored, so the name is still returned in that
     * case.
     */
    static String writeToFile(byte[] data, String filename) {
        FileOutputStream out = null;

        try {
            L.d("MCALL", "Write " + filename);
            out = new FileOutputStream(filename);
            out.write(data);
            return filename;
        } catch (IOException e) {
            L.e(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Fehler beim Schließen wird ignoriert
                }
            }
        }

        return null;
    }

    static Socket createSocket(SocketConfig socketConfig, boolean masterServerAlive) throws IOException {
        Socket socket = null;

        if (socketConfig.tlsEnabled) {
            try {
                socket = new TLSSocketFactory().createSocket();
            } catch (Exception e) {
                L.e("MCALL", "Could not create TLS socket", e);
                throw new IOException("Could not create TLS socket", e);
            }
        }

        if (socket == null) {
            socket = new Socket();
        }

        // A read timeout of zero makes reads on this socket block with no time limit.
        socket.setSoTimeout(0);

        // When the master is not alive, the next port up is used; for example, socketPort 5000
        // connects to 5001.
        int port = socketConfig.socketPort + (masterServerAlive ? 0 : 1);
        InetSocketAddress socketAddress = new InetSocketAddress(socketConfig.socketHost, port);

        socket.setTcpNoDelay(true);
        socket.setSoLinger(false, 0);

        socket.setKeepAlive(true);
        // The connect attempt is bounded to 40 seconds. The socket from
        // TLSSocketFactory.createSocket() stays unconnected until this call.
        socket.connect(socketAddress, 40 * 1000);

        return socket;
    }

    public static void sendConnectionErrorBroadcast(String message) {
        Intent intent = new Intent("NV_CONNECTION_ERROR");
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(NApplication.CONTEXT.getPackageName());
        intent.putExtra("NV_CONNECTION_ERROR_MESSAGE", message);
        NApplication.CONTEXT.sendBroadcast(intent);
    }
}
