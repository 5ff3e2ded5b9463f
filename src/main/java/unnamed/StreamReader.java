/*
 * Presents an input stream as a LineReader, mapping each byte 0 to 255 to the char with the same
 * value, so no character decoding takes place.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A reader turning each byte of an input stream into one character.
 *
 */
public final class StreamReader extends LineReader {
	public final boolean ready() throws IOException {
		return source.available() > 0;
	}

	public final int read() throws IOException {
		return source.read();
	}

	public final int read(char[] buf, int off, int len) throws IOException {
		int actual;
		byte[] tmp;

		tmp = new byte[len];

		if ((actual = source.read(tmp)) == -1) return -1;

		for (int i = 0; i < actual; i++) {
			// Masking with 0xff stops sign extension: byte -1 gives char 255, not 65535.
			buf[off++] = (char) (tmp[i] & 0xff);
		}

		return actual;
	}

	public final void close() throws IOException {
		source.close();
	}

	public StreamReader(InputStream source) {
		super(null, (byte) 0);
		super.source = this;
		this.source = source;
	}

	private InputStream source;
}
