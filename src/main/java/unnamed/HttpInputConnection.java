package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.microedition.io.HttpConnection;

/**
 * A wrapper for HTTP connections that reports an unknown length and
 * encoding and wraps the input stream of the delegate connection.
 */
final class HttpInputConnection extends HttpConnectionWrapper {
	/**
	 * Initialize this wrapper that delegates requests to the specified
	 * delegate connection
	 */
	HttpInputConnection(HttpConnection connection) {
		super(connection);
	}

	/**
	 * -1 reports the length as unknown, whatever the wrapped connection sends.
	 */
	public final long getLength() {
		return -1;
	}

	public final String getEncoding() {
		return null;
	}

	public final InputStream openInputStream() throws IOException {
		// Every stream is wrapped, so data streams read through the same wrapper.
		return new GZIPInputStream(delegate.openInputStream());
	}

	public final DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

}
