/*
 * Keeps a primary and an optional secondary TCP link to the server, each wrapped in encrypted
 * streams and a UTF-8 reader, and exchanges XML messages that each start with a size-bearing
 * header. connect and openSecondLink set a "should be connected" flag, then open the socket. The
 * disconnect methods clear those flags before closing, so a reader blocked on the closed socket
 * can tell a requested close from a failure. receive calls receiveContent, which pings, reads the
 * header, streams the body into a temp file and hands its path to the subclass hook
 * processIncomingPacket. Every send goes through sendMessageImpl, and failed writes or reads make
 * the ConnectionManager disconnect this side.
 */
package at.newvoice.mobicall.net;

import android.content.BroadcastReceiver;
import android.os.Looper;
import android.text.TextUtils;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.model.ReceivedMessageRef;
import at.newvoice.mobicall.xml.XmlUtil;

import ch.newvoice.mobicall.crypt.EncryptedInputStream;
import ch.newvoice.mobicall.crypt.EncryptedOutputStream;
import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.ConnectionMonitoringUtils;
import ch.newvoice.mobicall.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

/**
 * Common stuff for creating TCP socket to mobi-server (xml over tcp)
 */
abstract public class MobiCallBasicSocket extends BroadcastReceiver {

    protected static final int LOGIN_STATUS_CONNECTED = 1;
    /**
     * Sentinel names that receiveContent puts in a ReceivedMessageRef instead of a temp-file path;
     * receive returns 0 for either one.
     */
    protected static final String SOCKET_CLOSED = "SOCKET_CLOSED";
    protected static final String EMPTY_MESSAGE = "EMPTY_MESSAGE";

    /**
     * Told about each flushed write via onMessageSent, and asked to disconnect when a link fails
     * while writing or reading.
     */
    protected final ConnectionManager m_mgr;
    protected final SocketConfig mConfig;
    /**
     * Streams of the primary socket; the m_lp pair below belongs to the secondary socket.
     */
    protected EncryptedInputStream m_inputStream;
    protected EncryptedOutputStream m_outputStream;
    protected EncryptedInputStream m_lpInputStream;
    protected EncryptedOutputStream m_lpOutputStream;
    protected final int[] passloc = {1532, 1853, 94, 752, 2040, 1083, 1798, 603, 1232, 999, 41, 1943, 2030, 860, 1491, 887};
    protected boolean m_bEncryptionEnabled = false;
    protected Socket m_socket = null; // The Primary socket
    protected Socket m_secondarySocket = null;
    /**
     * Set true by connect and openSecondLink, and cleared by the disconnect methods before they
     * close sockets; receiveContent reads them when a SocketException arrives.
     */
    protected boolean m_shouldBePrimaryConnected = false;
    protected boolean m_shouldBeSecondaryConnected = false;
    /**
     * Created once per connection and kept across receiveContent calls, so every message on a link
     * is decoded by the same reader.
     */
    protected InputStreamReader m_isrPrimary = null;
    protected InputStreamReader m_isrSecondary = null;
    /**
     * One-char buffers for reading a message header a character at a time.
     */
    protected char[] mPrimarySocketHeaderBuffer = new char[1];
    protected char[] mSecondarySocketHeaderBuffer = new char[1];
    /**
     * Changed only through setSecondLinkSetup; while false, sendMessageImpl redirects secondary
     * sends to the primary link.
     */
    protected boolean mSecondLinkSetUp = false;
    public static final int PASS_BLOCK_SIZE = 2048;

    public MobiCallBasicSocket(ConnectionManager mgr, SocketConfig config) {
        m_mgr = mgr;
        mConfig = config;
    }

    /**
     * The 20 second timeout bounds any read made while the encrypted streams are built; it is then
     * reset to 0 so later reads in receiveContent block without a timeout while waiting for server
     * messages.
     */
    private void createPrimaryConnection() throws IOException {
        m_socket = NetUtil.createSocket(mConfig, true);
        m_socket.setSoTimeout(20000);
        m_inputStream = new EncryptedInputStream(m_socket.getInputStream());
        m_outputStream = new EncryptedOutputStream(m_socket.getOutputStream());
        m_isrPrimary = new InputStreamReader(m_inputStream, StandardCharsets.UTF_8);
        m_socket.setSoTimeout(0);
    }

    /**
     * Same setup as the primary connection, but NetUtil.createSocket is called with false to get
     * the secondary socket.
     */
    private void createSecondaryConnection() throws IOException {
        m_secondarySocket = NetUtil.createSocket(mConfig, false);
        m_secondarySocket.setSoTimeout(20000);

        m_lpInputStream = new EncryptedInputStream(m_secondarySocket.getInputStream());
        m_lpOutputStream = new EncryptedOutputStream(m_secondarySocket.getOutputStream());
        m_isrSecondary = new InputStreamReader(m_lpInputStream, StandardCharsets.UTF_8);
        m_secondarySocket.setSoTimeout(0);
    }

    /**
     * The flag is set before the attempt, so a later SocketException while reading is treated as a
     * failure rather than a requested close.
     */
    public boolean connect() {
        m_shouldBePrimaryConnected = true;
        return connect(true);
    }

    public boolean openSecondLink() {
        m_shouldBeSecondaryConnected = true;
        return connect(false);
    }

    /**
     * Returns false on any IOException, and only a primary failure broadcasts an error with the
     * server-settings hint plus the exception message; secondary failures are only logged.
     */
    private boolean connect(boolean primary) {
        try {
            L.i("Try to connect on " + mConfig.socketHost + " : " + mConfig.socketPort + " Primary: " + primary);
            if (primary) {
                createPrimaryConnection();
            } else
                createSecondaryConnection();
            L.i("TCP CONNECTION ESTABLISHED! at " + mConfig.socketHost + ":" + mConfig.socketPort + "  Primary: " + primary);
            return true;
        } catch (IOException ex) {
            L.e("MCALL", "CONNECTION Error: " + ex, ex);
            if (primary)
                NetUtil.sendConnectionErrorBroadcast(NApplication.CONTEXT.getString(R.string.please_check_server_settings) + "\n" + ex.getMessage());
        }
        return false;
    }

    /**
     * Flags are cleared first so a reader thread woken by the close reports a requested disconnect
     * instead of calling m_mgr.disconnect. Each socket has its own try block so an error on one
     * does not stop the other from closing.
     */
    public void disconnect() {
        m_shouldBePrimaryConnected = false;
        m_shouldBeSecondaryConnected = false;
        try {
            if (m_socket != null && !m_socket.isClosed()) {
                m_socket.close();
            }
        } catch(Exception e) {
            L.e("MCALL", "Error when disconnecting primary socket", e);
        }

        try {
            if (m_secondarySocket != null && !m_secondarySocket.isClosed()) {
                m_secondarySocket.close();
            }
        } catch(Exception e) {
            L.e("MCALL", "Error when disconnecting secondary socket", e);
        }

        // With these null, receive returns -1 and sendMessageImpl returns false until connect runs
        // again.
        m_socket = null;
        m_secondarySocket = null;
        m_inputStream = null;
        m_outputStream = null;
        m_lpInputStream = null;
        m_lpOutputStream = null;
        L.h("MCALL", "Disconnect complete, sockets and streams closed/null'ed.");
    }

    /**
     * Closes only the secondary link; the primary socket and its streams are left untouched.
     */
    public void disconnectSecondary() {
        m_shouldBeSecondaryConnected = false;
        try {
            if (m_secondarySocket != null && !m_secondarySocket.isClosed()) {
                m_secondarySocket.close();
            }
        } catch(Exception e) {
            L.e("MCALL", "Error when disconnecting secondary socket", e);
        }

        m_secondarySocket = null;
        m_lpInputStream = null;
        m_lpOutputStream = null;
    }

    /**
     * Receives the temp-file path from receive, which passes false for useGsm and isMaster as
     * isMM, and returns this method's result as its loop code.
     */
    protected abstract int processIncomingPacket(String contentOrFileName, ConnectionManager mgr, boolean useGsm, boolean isMM, boolean usePrimarySocket, String contentType);

    /**
     * Gibt die Nachricht direkt auf den Socket aus
     * @param in Nachricht
     */
    public void sendMessage(final String in) {

        // Network writes are not allowed on Android's main thread, so from there the write runs on
        // a new thread and its result is dropped.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            new Thread() {
                public void run() {
                    sendMessageImpl(in, true);
                }
            }.start();
        } else {
            sendMessageImpl(in, true);
        }
    }

    /**
     * Catch all writing errors in sendMessageBlocking and return a boolean when those errors happen
     * @param in input message
     * @return true if success
     */
    public boolean sendMessageBlocking(String in) {
        // Writes on the caller's thread. It returns false when the primary socket or stream is
        // missing or the write throws.
        return sendMessageImpl(in, true);
    }

    /**
     * Called from the main thread it returns true at once, so true then only means the write was
     * started.
     */
    public boolean sendMessageOnSecondary(final String in) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(() -> sendMessageImpl(in, false)).start();
            return true;
        } else {
            return sendMessageImpl(in, false);
        }
    }

    /**
     * Call receiveContent and process the received xml data.
     *
     * @return 1 to start infinite loop, 0 if no wait mode, -1 on socket error
     */
    public int receive(ConnectionManager mgr, boolean isMaster, boolean usePrimarySocket) {
        // Returns -1 when the primary socket or stream is unusable; this check is made even when
        // usePrimarySocket is false. It returns 1 for a null or empty result or any exception, and
        // 0 for a sentinel or foreign name. Otherwise it returns the subclass result.
        try {
            if (m_inputStream == null || m_socket == null || !m_socket.isBound() || !m_socket.isConnected() || m_socket.isClosed()) {
                L.e("MCALL", "Can NOT start reading on " + (isMaster ? "Master" : "Supervisor") + ". NOT connected!");
                return -1;
            }

            String contentType = null;
            ReceivedMessageRef contentOrFilename = receiveContent(usePrimarySocket, isMaster);
            // receiveContent returns null after a failed body read, once the partial temp file has
            // been deleted; the caller then keeps reading.
            if (contentOrFilename == null || contentOrFilename.getFileName() == null || TextUtils.isEmpty(contentOrFilename.getFileName())) {
                return 1;
            }

            contentType = contentOrFilename.getContentType();

            if(contentOrFilename.getFileName().equals(SOCKET_CLOSED)) {
                return 0;
            }

            if(contentOrFilename.getFileName().equals(EMPTY_MESSAGE)) {
                return 0;
            }

            // Real results carry the path built in receiveContent, which always contains
            // "TempFile_", so any other name is rejected.
            if (!contentOrFilename.getFileName().contains("TempFile_")) {
                L.e("MCALL", "Invalid contentOrFileName: " + contentOrFilename.getFileName() + " ContentType: " + contentOrFilename.getContentType());
                return 0;
            }

            return processIncomingPacket(contentOrFilename.getFileName(), mgr, false, isMaster, usePrimarySocket, contentType);
        } catch (Exception e) {
            L.e("MCALL", "Uncaught exception in `receive` ("+ ((isMaster)? "master" : "supervisor") +")" , e);
        }
        return 1; //start infinite loop
    }

    protected boolean sendMessageImpl(String in, boolean isPrimary) {
        Socket socket;
        EncryptedOutputStream outputStream;
        if(isPrimary) {
            socket = m_socket;
            outputStream = m_outputStream;
        } else {
            if (!mSecondLinkSetUp) {
                L.e("Second link is not set up. Retry on primary");
                // The retry cannot loop, because the primary branch never recurses.
                return sendMessageImpl(in, true);
            }
            in += "\u0017";
            socket = m_secondarySocket;
            outputStream = m_lpOutputStream;
        }
        // Both are null before connect and after a disconnect.
        if (socket == null || outputStream == null) {
            return false;
        }

        try {
            byte[] bytes = in.getBytes();
            outputStream.write(bytes);
            L.h("XML SENT (" + (mConfig.isMasterServer ? "ma" : "su") + "/" + (isPrimary ? "prim" : "sec") + ") " + StringUtils.truncate(in, 1200) + "(" + bytes.length + " bytes)" );
            outputStream.flush();
            // Reached only after a successful flush.
            m_mgr.onMessageSent(mConfig.isMasterServer);
        } catch (SocketException ex) {
            L.e("Socket exception when writing message on " + ((isPrimary) ? "Primary" : "Secondary") + ": " + ex);
            L.e("Attempted payload: " + StringUtils.truncate(in, 200));
            // A SocketException disconnects this side through the manager, passing isMasterServer
            // and its negation. Other IOExceptions are only logged and leave the connection open.
            m_mgr.disconnect(mConfig.isMasterServer, !mConfig.isMasterServer);
            return false;
        } catch (IOException ex) {
            L.e(ex);
            return false;
        }
        return true;
    }

    /**
     * Stores the flag and mirrors it into the master or supervisor server settings, as chosen by
     * isMaster.
     */
    public void setSecondLinkSetup(boolean isMaster, boolean enabled) {
        mSecondLinkSetUp = enabled;
        if(isMaster) {
            MobiService.MASTER_SERVER_SETTINGS.setSecondaryConnected(mSecondLinkSetUp);
        } else {
            MobiService.SUPERVISOR_SERVER_SETTINGS.setSecondaryConnected(mSecondLinkSetUp);
        }
    }

    /**
     * Receive XML socket data from the socket and save it to a temporary file.
     * Returns the temporary file name
     *
     * @return the file name of the received message content
     */
    protected ReceivedMessageRef receiveContent(boolean usePrimarySocket, boolean isMaster) {
        EncryptedInputStream inputStream;
        InputStreamReader isr;
        char[] mFilledReusableBuffer;
        if(usePrimarySocket) {
            inputStream = m_inputStream;
            isr = m_isrPrimary;
            mFilledReusableBuffer = mPrimarySocketHeaderBuffer;
        } else {
            inputStream = m_lpInputStream;
            isr = m_isrSecondary;
            mFilledReusableBuffer = mSecondarySocketHeaderBuffer;
        }

        int contentSize = 0;
        StringBuilder sb = new StringBuilder();
        String contentType = null;
        // The stream is null after a disconnect; SOCKET_CLOSED makes receive return 0.
        if (inputStream == null) {
            L.e("MCALL", "Error receiving content from network (encrypted stream empty)");
            return new ReceivedMessageRef(SOCKET_CLOSED, "");
        }

        // Ping the server before waiting for the next packet
        if(!sendMessageImpl("\n", usePrimarySocket)) {
            L.w("Failed to send ping back to the server");
        }

        try {
            int readBytesNum;
            int totalBytesNum;

            // Read the header char by char up to '>' and the char following it
            while ((readBytesNum = isr.read(mFilledReusableBuffer)) > 0) {
                if (mFilledReusableBuffer[0] == '>') {
                    sb.append(mFilledReusableBuffer[0]);
                    isr.read(mFilledReusableBuffer);
                    sb.append(mFilledReusableBuffer[0]);
                    contentSize = XmlUtil.calculateSize(sb.toString());
                    if (contentSize <= 0) {
                        L.w("Got a content size of <= 0 in header: " + sb + ". Will be ignored.");
                    }
                    contentType = XmlUtil.parseContentTypeFromHeader(sb.toString());
                    break;
                }
                sb.append(mFilledReusableBuffer[0]);
            }

            // A size of -1 from calculateSize disconnects this side; any other size of 0 or less
            // is answered with EMPTY_MESSAGE below.
            if (contentSize == -1) {
                L.e("contentSize == -1. Closing socket.");
                m_mgr.disconnect(isMaster, !isMaster);
                return new ReceivedMessageRef(SOCKET_CLOSED, "");
            }

            L.d("XML Header: " + sb.toString().trim());

            if (contentSize <= 0 || sb.toString().isEmpty()) {
                L.h("Received empty message! Ignored.");
                return new ReceivedMessageRef(EMPTY_MESSAGE, "");
            }

            ConnectionMonitoringUtils.startDownload(contentSize);
            totalBytesNum = 0;
            long timestamp = System.currentTimeMillis();
            // The name records side, size and arrival time; for example a 500-char master message
            // arriving at time t goes to STORAGE_PATH + "TempFile_Master_500_t".
            String tempFileName = (ConnectionManager.STORAGE_PATH + "TempFile_" + (isMaster ? "Master" : "Supervisor") + "_" + contentSize + "_" + timestamp);

            try {
                char[] fillableBuffer;
                do {
                    // contentSize counts chars from the reader, not raw bytes. With contentSize
                    // 20000 and full reads, the buffers are 8192, 8192 and then 20000 - 16384 =
                    // 3616. Reads may return fewer chars than the buffer, and the loop goes on
                    // until the total reaches contentSize.
                    if(contentSize > totalBytesNum + 8192)
                        fillableBuffer = new char[8192];
                    else {
                        // remaining content is smaller than a full block, so create a buffer with exact size
                        fillableBuffer = new char[contentSize - totalBytesNum];
                    }

                    readBytesNum = isr.read(fillableBuffer);
                    if (readBytesNum < 0) {
                        throw new IOException("Stream ended before the whole content was received");
                    }

                    totalBytesNum += readBytesNum;
                    // The header builder is reused: it is emptied and refilled with just this
                    // chunk, then appended to the file as default-charset bytes.
                    sb.setLength(0);
                    for(int i=0; i<readBytesNum; i++) {
                        sb.append(fillableBuffer[i]);
                    }
                    NetUtil.writeAppendToTempFile(sb.toString().getBytes(), tempFileName);
                } while(totalBytesNum < contentSize);

                ConnectionMonitoringUtils.finishDownload();

                return new ReceivedMessageRef(tempFileName, contentType);
            } catch (Exception ex) {
                L.e("Error just happened on class MobiCallBasicXMLSocket.java");
                L.e(ex);
                File file = new File(tempFileName);
                if (file.exists()) {
                    if (!file.delete()) {
                        L.e("MCALL", "Could not delete TempFile after filled from stream!");
                    }
                }
                return null;
            }
        } catch (SocketException ex) {
            // If the flag for this link was cleared by a disconnect method, the close was
            // requested, so SOCKET_CLOSED is returned without calling the manager. Otherwise the
            // manager disconnects this side.
            if (usePrimarySocket && !m_shouldBePrimaryConnected) {
                L.h("Primary socket disconnected as requested.");
                return new ReceivedMessageRef(SOCKET_CLOSED, contentType);
            } else if (!usePrimarySocket && !m_shouldBeSecondaryConnected) {
                L.h("Secondary socket disconnected as requested.");
                return new ReceivedMessageRef(SOCKET_CLOSED, contentType);
            } else {
                L.e("MCALL", ((usePrimarySocket) ? "Primary" : "Secondary") + " socket has been closed while receiving data! " + ex, ex);
            }
            m_mgr.disconnect(isMaster, !isMaster);
            return new ReceivedMessageRef(SOCKET_CLOSED, contentType);
        } catch (Exception ex) {
            // Any other exception during the header read also disconnects this side.
            L.e("MCALL", ((usePrimarySocket) ? "Primary" : "Secondary") + " socket has been closed while receiving with generic exception! ", ex);
            m_mgr.disconnect(isMaster, !isMaster);
            return new ReceivedMessageRef(SOCKET_CLOSED, contentType);
        }
    }
}
