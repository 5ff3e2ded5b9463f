/*
 * Reads the wrapped connection's whole response body into memory up front so that its length is
 * known. The stream openers then replay those stored bytes, bounded by the recorded length,
 * without touching the wrapped stream again.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

/**
 * Buffers the response of an underlying connection in memory. Useful when the
 * underlying connection does not provide the content-length header.
 */
final class BufferedHttpConnection extends HttpConnectionWrapper {
	private byte[] data;
	private int length;

	BufferedHttpConnection(HttpConnection connection) {
		super(connection);
		ExposedByteArrayStream buffer = new ExposedByteArrayStream((byte) 0);
		try {
			// If reading fails partway, the warning is logged and the bytes copied so far are
			// kept, so the length can be shorter than the real body.
			App.copy(connection.openInputStream(), buffer);
		} catch (IOException e) {
			Log.warn("Couldn't read full content for URL " + connection.getURL(), e);
		}
		this.data = buffer.getBuffer();
		this.length = buffer.size();
	}

	BufferedHttpConnection(HttpConnection connection, byte[] data, int length) {
		super(connection);
		this.data = data;
		this.length = length;
	}

	public final long getLength() {
		return length;
	}

	/**
	 * Each call returns a fresh stream starting at offset 0, so the body can be read any number of
	 * times.
	 */
	public final InputStream openInputStream() {
		return new ByteArrayInputStream(data, 0, length);
	}

	public final DataInputStream openDataInputStream() {
		return new DataInputStream(openInputStream());
	}
}
