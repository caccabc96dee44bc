/*
 * Chunked byte source that is opened, read with nextChunk, then closed.
 */
package raldatro.source;

import java.io.UnsupportedEncodingException;

public interface InputSource {

	public void open() throws UnsupportedEncodingException;

	public void close();

	public byte[] nextChunk();
}
