/*
 * Decrypts bytes read from a wrapped stream one by one with a FastCrypt engine. The engine's key
 * state advances with each decrypted byte, so reads must see exactly the bytes the sender
 * encrypted, in the same order. Until setEncryption enables it, reads pass through unchanged.
 * available, mark, reset, skip and close go straight to the wrapped stream.
 */
package ch.newvoice.mobicall.crypt;

import ch.newvoice.mobicall.log.L;

import java.io.IOException;
import java.io.InputStream;

public class EncryptedInputStream extends InputStream {

    private boolean m_bEncEnabled = false;
    private byte[] pass;
    private final InputStream m_Is;
    private FastCrypt crypt = null;

    public EncryptedInputStream(InputStream is) {
        m_Is = is;
    }

    public void setEncryption(boolean m_bEncEnabled, byte[] pass) {
        this.pass = pass;
        // The password is stored even when the flag is unchanged. An engine that already exists
        // keeps the password it was built with, and re-enabling only restarts its key state
        // through reInit.
        if (m_bEncEnabled == this.m_bEncEnabled) return;
        this.m_bEncEnabled = m_bEncEnabled;
        if (m_bEncEnabled) initEncrypter();
    }

    public void initEncrypter() {
        if (crypt == null) {
            crypt = new FastCrypt(pass);
            L.d("CRYPT", "Input Encryption engine initialised");
        } else {
            L.d("CRYPT", "Incoming Encryption engine Reinitialised");
            crypt.reInit();
        }
    }

    public int available() throws IOException {
        return m_Is.available();
    }

    public void close() throws IOException {
        m_Is.close();
    }

    public void mark(int readlimit) {
        m_Is.mark(readlimit);
    }

    public boolean markSupported() {
        return m_Is.markSupported();
    }

    public int read() throws IOException {
        if (m_bEncEnabled) {
            L.e("CRYPT", "Check!!!! decryption is working as expected!!!");
            int value = m_Is.read();
            // end of stream is passed on, not decrypted
            if (value == -1) return -1;
            return ((int) crypt.DecryptChar((byte) value));
        } else {
            return m_Is.read();
        }
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (m_bEncEnabled) {
            int v = m_Is.read(b, off, len);
            // At end of stream v is -1, so off + v is below off, the loop is skipped and -1 is
            // returned. Otherwise only the v bytes actually read are decrypted in place.
            for (int i = off; i < off + v; i++) b[i] = (byte) crypt.DecryptChar(b[i]);
            return (v);
        } else {
            return m_Is.read(b, off, len);
        }
    }

    public void reset() throws IOException {
        m_Is.reset();
    }

    public long skip(long n) throws IOException {
        return m_Is.skip(n);
    }

}
