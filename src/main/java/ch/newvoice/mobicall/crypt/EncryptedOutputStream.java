package ch.newvoice.mobicall.crypt;

import ch.newvoice.mobicall.log.L;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Encrypts bytes written to a wrapped output stream with a FastCrypt keystream once setEncryption
 * enables it, and writes them unchanged before that. Each encrypted byte advances the engine's key
 * state, so the receiving side must decrypt the same bytes in the same order. flush and close go
 * straight to the wrapped stream.
 */
public class EncryptedOutputStream extends OutputStream {

    private boolean m_bEncEnabled = false;
    private OutputStream m_Os;
    private FastCrypt crypt = null;
    private byte[] pass;

    public EncryptedOutputStream(OutputStream os) {
        m_Os = os;
    }

    public void setEncryption(boolean m_bEncEnabled, byte[] pass) {
        this.pass = pass;
        // The password is stored on every call, but an engine that already exists keeps its first
        // password. Re-enabling only restarts that engine's key state.
        if (m_bEncEnabled == this.m_bEncEnabled) return;
        this.m_bEncEnabled = m_bEncEnabled;
        if (m_bEncEnabled) initEncrypter();
    }

    public void initEncrypter() {
        if (crypt == null) {
            crypt = new FastCrypt(pass);
            L.d("CRYPT", "Output Encryption engine initialised");
        } else {
            L.d("CRYPT", "Outgoing Encryption engine Reinitialised");
            crypt.reInit();
        }
    }

    public void close() throws IOException {
        m_Os.close();
    }

    public void flush() throws IOException {
        m_Os.flush();
    }

    public void write(byte[] b) throws IOException {
        if (m_bEncEnabled) {
            m_Os.write(crypt.EncryptString(new String(b)));
        } else {
            m_Os.write(b);
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (m_bEncEnabled) {
            // The range is copied first because EncryptBlock overwrites its buffer in place, so
            // the caller's array stays unchanged. For example, off 2 and len 3 encrypt b[2], b[3]
            // and b[4] in that order.
            m_Os.write(crypt.EncryptBlock(Arrays.copyOfRange(b, off, off + len), len));
        } else {
            m_Os.write(b, off, len);
        }
    }

    public void write(int b) throws IOException {
        if (m_bEncEnabled) {
            L.e("CHECK", "Check!!!! encryption is working as expected!!!");
            m_Os.write((int) crypt.EncryptChar((byte) b));
        } else {
            m_Os.write(b);
        }
    }

}
