/*
 * Reads text line by line from a wrapped Reader and passes every other Reader call straight to it;
 * readLine pulls one character at a time, so nothing is buffered here.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * Wrapper for reader objects to simplify reading lines. Lines are terminated
 * with a newline character ('\n'); a carriage return ('\r') directly before
 * the end of a line is dropped.
 */
public class LineReader extends Reader {
    public Reader source;

    /**
     * The byte argument is not read; only the reader is kept.
     */
    public LineReader(Reader reader, byte unused) {
        this(reader);
    }

    private LineReader(Reader reader) {
        this.source = reader;
    }

    /**
     * Returns null only when the source is already at end, while an empty line gives an empty
     * string. A '\r' is held back one step and appended only when a character other than '\n'
     * follows, so "a\rb" keeps it, and a '\r' just before end of stream is dropped.
     */
    public final String readLine() throws IOException {
        int ch = this.source.read();
        if (ch == -1) {
            return null;
        } else {
            StringBuffer line = new StringBuffer();

            boolean pendingReturn;
            for(pendingReturn = false; ch != -1 && ch != 10; ch = this.source.read()) {
                if (pendingReturn) {
                    line.append('\r');
                }

                pendingReturn = ch == 13;
                if (!pendingReturn) {
                    line.append((char)ch);
                }
            }

            return line.toString();
        }
    }

    public boolean ready() throws IOException {
        return this.source.ready();
    }

    public int read() throws IOException {
        return this.source.read();
    }

    public int read(char[] buffer, int offset, int length) throws IOException {
        return this.source.read(buffer, offset, length);
    }

    public long skip(long count) throws IOException {
        return this.source.skip(count);
    }

    public void close() throws IOException {
        this.source.close();
    }
}
