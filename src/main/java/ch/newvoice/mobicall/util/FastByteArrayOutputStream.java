/*
 * In-memory byte sink that grows a plain array and hands that array out directly, with no copying
 * on read and no synchronization; getSize tells how many leading bytes are valid.
 */
package ch.newvoice.mobicall.util;

import java.io.OutputStream;

public class FastByteArrayOutputStream extends OutputStream {

    protected byte[] buf = null;
    protected int size = 0;

    public FastByteArrayOutputStream(int size) {
        buf = new byte[size];
    }

    public FastByteArrayOutputStream() {
        this(5*1024);
    }

    /**
     * Grows to the larger of the needed size and double the current length. For example, a
     * 5120-byte buffer that needs 6000 bytes becomes 10240 bytes.
     */
    private void verifyBufferSize(int sz) {
        if (sz > buf.length) {
            byte[] old = buf;
            buf = new byte[Math.max(sz, 2 * buf.length)];
            System.arraycopy(old, 0, buf, 0, old.length);
        }
    }

    public int getSize() {
        return size;
    }

    /**
     * Returns the backing array itself, which can be longer than getSize. The field is replaced by
     * a new array whenever the buffer grows.
     */
    public byte[] toByteArray() {
        return buf;
    }

    @Override
    public final void write(byte[] b) {
        verifyBufferSize(size + b.length);
        System.arraycopy(b, 0, buf, size, b.length);
        size += b.length;
    }

    @Override
    public final void write(byte[] b, int offset, int len) {
        verifyBufferSize(size + len);
        System.arraycopy(b, offset, buf, size, len);
        size += len;
    }

    @Override
    public final void write(int b) {
        verifyBufferSize(size + 1);
        buf[size++] = (byte) b;
    }

    /**
     * Keeps the array, so later writes overwrite the old bytes from the start.
     */
    public void reset() {
        size = 0;
    }
}
