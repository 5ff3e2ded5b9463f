/*
 * Wraps a Reader with one character of pushback: each read remembers the character it returned,
 * and unread makes the next read return it again. ready peeks by reading ahead into the same slot,
 * and IOExceptions from the source escape unchecked through sneakyThrow.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

public final class PushbackCharReader
        extends Reader {
    private Reader source;
    private boolean pushedBack;
    private char pushedChar;

    public final boolean ready()
            throws IOException {
        if (pushedBack) return true;
        // The peeked character is kept as pushed back so the next read still gets it; end of
        // stream gives false.
        int c = source.read();
        if (c == -1) return false;
        pushedChar = (char) c;
        pushedBack = true;
        return true;
    }

    public final int read() {
        try {
            if (pushedBack) {
                pushedBack = false;
                return pushedChar;
            }
            int c = source.read();
            if (c == -1) return -1;
            return pushedChar = (char) c;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public final int read(char[] buff, int offset, int length) {
        if (length == 0) return 0;
        int c = read();
        // Gives -1 only when nothing was read; otherwise the count, which falls below length at
        // end of stream.
        if (c == -1) return -1;
        buff[offset++] = (char) c;
        int total = 1;
        while (total < length) {
            c = read();
            if (c == -1) break;
            buff[offset++] = (char) c;
            ++total;
        }
        return total;
    }

    /**
     * Only one character is held, so a second unread, or unread after ready has peeked, throws.
     */
    public final void unread() {
        if (pushedBack) throw sneakyThrow(new IOException("Pushback buffer overflow"));
        pushedBack = true;
    }

    public final void close()
            throws IOException {
        source.close();
    }

    public PushbackCharReader(Reader source) {
        this.source = source;
        pushedBack = false;
        pushedChar = '\0';
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the checked exception passes unchanged; the return type lets
        // callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
