package unnamed;

import java.io.Reader;

/**
 * Character reader from string.
 */
public final class StringSource extends Reader {
	
	/**
	 * Text being read; set to null by close.
	 */
	private String text;
	
	/**
	 * Index of the next character to return.
	 */
	private int position;
	
	/**
	 * Length of the text, fixed when the reader is built.
	 */
	private int length;

	/**
	 * Create a new string reader.
	 * @param s string to read
	 */
	public StringSource(String s) {
		text = s;
		position = 0;
		length = s.length();
	}
	
	/**
	 * Tell whether or not this stream is ready to be read.
	 * @return return true if the next read() is guaranteed not to block 
	 * for input, false otherwise. Note that returning false does not guarantee 
	 * that the next read will block.
	 */
	public final boolean ready() {
		if (position < length) {
			return true;	
		}
		return false;
	}
	
	/**
	 * Read a single character.
	 * @return The character read, as an integer in the range 0 to 65535 
	 * (0x0000-0xffff), or -1 if the end of the stream has been reached
	 */
	public final int read() {
		if (position >= length) {
			return -1;	
		}
		// Each char is returned as it stands, so a surrogate pair comes back as two reads.
		return text.charAt(position++);
	}
	
	/**
	 * Read characters into a portion of an array.
	 * @param cbuf Destination buffer
	 * @param off  Offset at which to start storing characters
	 * @param len  Maximum number of characters to read
	 */
	public final int read(char cbuf[], int off, int len) {
		if (len == 0) {
			return 0;
		}
		// A zero-length request returns 0 even at the end of the text, before the end-of-stream
		// check.
		if (position >= length) {
			return -1;
		}
		final int count = Math.min(len, length - position);
		text.getChars(position, position + count, cbuf, off);
		position += count;
		return count;
	}
	
	/**
	 * Skip characters.
	 * @param  n  The number of characters to skip
	 * @return the number of characters actually skipped   
	 */
	public final long skip(long n) {
		if (position >= length) {
			return 0;
		}
		// A negative n is passed through unchecked, so skip can move the position backwards.
		final long count = Math.min(n, length - position);
		position += count;
		return count;
	}
	
	/**
	 * Close the stream.
	 */
	public final void close() {
		// Any read after close fails on the null text unless the position is already at the end.
		text = null;
	}

}
