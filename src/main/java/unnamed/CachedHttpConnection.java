/*
 * Presents a stored response as a read-only HttpConnection. URL parts come from a ParsedUrl, the
 * body is read through ResourceLoader under streamKey, and the headers are rebuilt from the values
 * captured at construction. It always reports GET and 200 OK, and every attempt to change the
 * request or write to it fails with IOException. getHeaderFieldKey and getHeaderField(int) share
 * one fixed index table, and name lookup plus date and int parsing are built on that pair.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

final class CachedHttpConnection implements HttpConnection {

    /**
     * A length of -1 marks an unknown length, and a 0 date, expires or lastModified marks that
     * header as absent; getHeaderField(int) checks these values.
     */
    CachedHttpConnection(ParsedUrl url, String streamKey,
            String contentType, int length, long date, long expires,
            long lastModified) {
        this.url = url;
        this.streamKey = streamKey;
        this.contentType = contentType;
        this.length = length;
        this.date = date;
        this.expiration = expires;
        this.lastModified = lastModified;
    }

    public final String getURL() {
        return url.toString();
    }

    public final String getProtocol() {
        return url.protocol;
    }

    public final String getHost() {
        return url.host;
    }

    public final int getPort() {
        if (this.url.port != -1) {
            return this.url.port;
        }
        else if (this.url.protocol.equals("http")) {
            return 80;
        }
        else if (this.url.protocol.equals("https")) {
            return 443;
        }

        // we don't know the port
        return -1;
    }

    public final String getFile() {
        // An empty path is reported as null rather than as an empty string.
        if (url.path.length() != 0) {
            return url.path;
        }
        else {
            return null;
        }
    }

    public final String getQuery() {
        return url.query;
    }

    public final String getRef() {
        return url.fragment;
    }

    /**
     * The request cannot be reconfigured because the response is already available.
     */
    public final void setRequestMethod(String method) throws IOException {
        throw new IOException("Connection already open");
    }

    public final String getRequestMethod() {
        return HttpConnection.GET;
    }

    public final void setRequestProperty(String key, String value) throws IOException {
        throw new IOException("Connection already open");
    }

    public final String getRequestProperty(String key) {
        throw new RuntimeException("Not implemented");
    }

    public final int getResponseCode() {
        return HttpConnection.HTTP_OK;
    }

    public final String getResponseMessage() {
        return "OK";
    }

    /**
     * The order must match getHeaderField(int), and the null returned from index 7 is what ends
     * the scan in getHeaderField(String).
     */
    public final String getHeaderFieldKey(int n) {
        switch (n) {
            case 0:  return "server";
            case 1:  return "content-type";
            case 2:  return "content-length";
            case 3:  return "content-encoding";
            case 4:  return "date";
            case 5:  return "expires";
            case 6:  return "last-modified";
            default: return null;
        }
    }

    /**
     * The server value at index 0 is fixed, and the encoding at index 3 is never present.
     */
    public final String getHeaderField(int n) {
        switch (n) {
            case 0: {
                return "HttpCache/1.0";
            }
            case 1: {
                return this.contentType;
            }
            case 2: {
                // For example, a length of 512 gives "512", and -1 gives no header.
                return (this.length != -1)
                        ? Integer.toString(this.length)
                        : null;
            }
            case 3: {
                return null;
            }
            case 4: {
                return (this.date != 0L)
                        ? HttpDate.formatHttpDate(this.date)
                        : null;
            }
            case 5: {
                return (this.expiration != 0L)
                        ? HttpDate.formatHttpDate(this.expiration)
                        : null;
            }
            case 6: {
                return (this.lastModified != 0L)
                        ? HttpDate.formatHttpDate(this.lastModified)
                        : null;
            }
            default: return null;
        }
    }

    /**
     * Lowercases the requested name, so "Content-Type" matches index 1; the loop stops at the
     * first null key.
     */
    public final String getHeaderField(String key) {
        for (int i=0; ; ++i) {
            String k = getHeaderFieldKey(i);
            if (k != null) {
                if (k.equals(key.toLowerCase())) {
                    return getHeaderField(i);
                }
            }
            else {
                break;
            }
        }
        return null;
    }

    /**
     * Any exception raised while looking up or parsing the date returns defaultValue.
     */
    public final long getHeaderFieldDate(String key, long defaultValue) {
        try {
            return HttpDate.parseHttpDate(getHeaderField(key));
        }
        catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * A missing header gives null, which Integer.parseInt rejects, so for example "content-length"
     * with length -1 yields defaultValue.
     */
    public final int getHeaderFieldInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(getHeaderField(key));
        }
        catch (Exception e) {
            return defaultValue;
        }
    }

    public final String getType() {
        return this.contentType;
    }

    /**
     * Returns -1 when the length was not known at construction.
     */
    public final long getLength() {
        return this.length;
    }

    public final String getEncoding() {
        // we never have an encoding
        return null;
    }

    public final long getDate() {
        return this.date;
    }

    public final long getExpiration() {
        return this.expiration;
    }

    public final long getLastModified() {
        return this.lastModified;
    }

    public final OutputStream openOutputStream() throws IOException {
        throw new IOException("Connection already open");
    }

    /**
     * Always throws, because openOutputStream throws before any wrapper is built.
     */
    public final DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    /**
     * The body is fetched from ResourceLoader by streamKey on every call.
     */
    public final InputStream openInputStream() {
        return ResourceLoader.openInput(this.streamKey);
    }

    public final DataInputStream openDataInputStream() {
        return new DataInputStream(openInputStream());
    }

    /**
     * The connection holds no resources of its own to release.
     */
    public final void close() {
        // nothing to do
    }
    
    private ParsedUrl url;
    private String streamKey;
    private String contentType;
    /**
     * Either -1 or the body length in bytes.
     */
    private int length;
    private long date;
    private long expiration;
    private long lastModified;
}
