/*
 * Serves a fixed byte array as an InputSource in chunks of at most 20 bytes; open must run before
 * nextChunk returns data, and close ends reading.
 */
package raldatro.source;

import java.io.UnsupportedEncodingException;

public class ByteArrayInputSource implements InputSource {

	private static final int MAX_CHUNK_SIZE = 20;
	private final byte[] data;
	protected byte[] buffer;
	protected int offset;

	public ByteArrayInputSource(byte[] data) {
		this.data = data;
	}

	@Override
	public void close() {
		buffer = null;
		offset = 0;
	}

	@Override
	public byte[] nextChunk() {
		if (buffer == null) {
			return null;
		}

		// Example: a 45-byte array yields chunks of 20, 20 and 5, then null.
		int len = buffer.length - offset;

		if (len <= 0) {
			return null;
		}

		len = Math.min(MAX_CHUNK_SIZE, len);
		byte[] chunk = new byte[len];
		System.arraycopy(buffer, offset, chunk, 0, chunk.length);
		offset += len;

		return chunk;
	}

	@Override
	public void open() throws UnsupportedEncodingException {
		buffer = data;
		offset = 0;
	}

}
