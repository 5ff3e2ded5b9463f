/*
 * Parses a header value such as "text/html; charset=UTF-8" into a MIME type and a table of
 * parameters with lower-cased keys. A static set records loadable MIME types: application/xml, the
 * image codec's types and the image types reported by the media Manager, plus any added through
 * register.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.media.Manager;

/**
 * A pairing of MIME type and parameters (such as charset).
 */
public final class ContentType {
    private static final ObjectSet registry = new ObjectSet();

    /**
     * Content type (MIME type).
     */
    private String mimeType;

    /**
     * The parameters as key-value pairs.
     */
    private PropertyTable parameters = new PropertyTable((byte) 0);

    static {
        register("application/xml");

        String[] types = ImageCodecRegistry.getSupportedTypes();
        for (int i = 0; i < types.length; ++i) {
            register(types[i]);
        }
        // A null protocol asks Manager for the content types of all protocols.
        String[] midpTypes = Manager.getSupportedContentTypes(null);
        for (int i = 0; i < midpTypes.length; ++i) {
            // Ignore audio or video types.
            if (midpTypes[i].startsWith("image/")) {
                register(midpTypes[i]);
            }
        }
    }

    public ContentType(String contentType) {
        parse(contentType);
    }

    /**
     * The first ';'-separated segment, trimmed, becomes the MIME type, and an empty string leaves
     * it null. Each later segment must contain its own '=': the key is trimmed and lower-cased,
     * the value is kept untrimmed. For example "text/html; Charset=utf-8" stores charset as
     * "utf-8".
     */
    private void parse(String contentType) {
        int n = contentType.length();
        int end;
        for (int begin = 0; begin < n; begin = end + 1) {
            end = contentType.indexOf(';', begin);
            if (end == -1) {
                end = n;
            }
            if (mimeType == null) {
                mimeType = contentType.substring(begin, end).trim();
            } else {
                int equal = contentType.indexOf('=', begin);
                if (equal != -1 && equal <= end) {
                    String key = contentType.substring(begin, equal).trim();
                    String value = contentType.substring(equal + 1, end);
                    parameters.put(key.toLowerCase(), value);
                } else {
                    throw new IllegalArgumentException("Invalid content type (" + contentType + ")");
                }
            }
        }
    }

    public static void register(String type) {
        registry.addKey(type);
    }

    public static String[] getRegisteredTypes() {
        return (String[]) registry.toArray(new String[registry.size()]);
    }

    public final String getMimeType() {
        return mimeType;
    }

    public final String getCharset() {
        // Defaults to ISO-8859-1; a value starting with UTF-8 in any case, such as "utf-8",
        // becomes "UTF-8", and other values are returned as stored.
        String charset = parameters.getPropertyOrDefault("charset", "ISO-8859-1");
        return charset.toUpperCase().startsWith("UTF-8") ? "UTF-8" : charset;
    }

    public final String toString() {
        // Parameters are written in the order parameters.keys() yields them, with lower-cased
        // keys, so the output can differ from the parsed input.
        StringBuffer str = new StringBuffer(mimeType);
        for (Enumeration e = parameters.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            String value = parameters.getProperty(key);
            str.append("; ").append(key).append('=').append(value);
        }
        return str.toString();
    }
}
