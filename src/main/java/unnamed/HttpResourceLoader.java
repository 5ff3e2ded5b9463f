package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * A resource loader that reads resources from HTTP and HTTPS URLs.
 */
public final class HttpResourceLoader implements FileSystem {
    public final boolean isRemote() {
        return true;
    }

    public final long getAvailableSize() {
        return 0;
    }

    public final long getTotalSize() {
        return 0;
    }

    /**
     * Only http and https URLs are accepted; anything else throws before a connection is opened.
     */
    private static HttpConnection openConnection(String urlBase) {
        if (!urlBase.startsWith("http://") && !urlBase.startsWith("https://")) {
            throw new IllegalArgumentException("URL " + urlBase + " is invalid");
        }
        return HttpClient.execute(null, new ParsedUrl(urlBase), null, null);
    }

    /**
     * A 404 means false; other HTTP errors and failures propagate unwrapped.
     */
    public final boolean exists(String url) {
        try {
            try {
                openConnection(url).close();
                return true;
            } catch (HttpStatusException e) {
                if (e.statusCode == HttpConnection.HTTP_NOT_FOUND) {
                    return false;
                } else {
                    throw e;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final boolean isDirectory(String url) {
        return false;
    }

    public final boolean delete(String url) {
        throw new RuntimeException("Unsupported operation");
    }

    public final boolean deleteDirectory(String url) {
        throw new RuntimeException("Unsupported operation");
    }

    public final void list(String url, KeyCollection paramLoader) {
        throw new RuntimeException("Unsupported operation");
    }

    /**
     * Returns an input stream for the given HTTP URL. When the server reports
     * a content length, the stream is limited to that many bytes.
     *
     * @param url the URL to read
     * @return an InputStream for the given URL
     */
    public final InputStream openInput(String url) {
        try {
            try {
                final HttpConnection con = openConnection(url);
                try {
                    // The connection is closed with the stream, not before it is read: the
                    // emulator's close() disconnects and ends a stream still open.
                    InputStream in = new DelegatingInputStream(con.openInputStream()) {
                        public void close() throws IOException {
                            try { wrapped.close(); } finally { con.close(); }
                        }
                    };
                    // A length of -1 means unknown, so the raw stream is returned without a limit.
                    int contentLength = (int) con.getLength();
                    if (contentLength == -1) {
                        return in;
                    } else {
                        return new LimitedInputStream(
                                in,
                                contentLength
                        );
                    }
                } catch (IOException e) {
                    con.close();
                    throw e;
                }
            } catch (HttpStatusException e) {
                if (e.statusCode == HttpConnection.HTTP_NOT_FOUND) {
                    // A 404 becomes MissingFileException so callers can tell missing resources
                    // from other errors.
                    throw new MissingFileException(url);
                } else {
                    throw e;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final OutputStream openOutput(String url, boolean append) {
        throw new RuntimeException("Unsupported operation");
    }

    public final String translatePath(String url) {
        return null;
    }

    public final void flush() {
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets checked exceptions escape without being declared; the return
        // type only lets callers write throw.
        throw (T) thrown;
    }
}
