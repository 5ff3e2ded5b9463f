package unnamed;

import java.io.IOException;
import java.io.Writer;

/**
 * Adds line delimiter handling to a writer. Note that "\r\n" is always
 * inserted, even if the given platform is not JavaME or Windows.
 */
public class LineWriter extends Writer {
	public Writer out;

	/**
	 * The byte argument is not used; it only gives this constructor a different signature from the
	 * private one.
	 */
	public LineWriter(Writer writer, byte ignored) {
		this(writer);
	}

	private LineWriter(Writer out) {
		this.out = out;
	}

	public void close() throws IOException {
		// Closing this writer also closes the wrapped writer.
		out.close();
	}

	public void flush() throws IOException {
		out.flush();
	}

	public final void newLine() throws IOException {
		out.write("\r\n");
	}

	public void write(char[] cbuf, int off, int len) throws IOException {
		out.write(cbuf, off, len);
	}

	public void write(int c) throws IOException {
		out.write(c);
	}

	public void write(String str, int off, int len) throws IOException {
		out.write(str, off, len);
	}
}
