/*
 * Parses a cookie header into a name, a value and the expires, domain, path, secure and custom
 * attributes, and writes cookies back out either as a full attribute string or, for several
 * cookies, as a header of name=value pairs. The first segment of the header always becomes the
 * name and value; later segments are matched by their lower-cased key, and unknown keys are
 * ignored.
 */
package unnamed;

public final class Cookie {
    public String name, path, domain;
    private String value;
    public long expires;
    public boolean secure, custom;

    /**
     * An IndexOutOfBoundsException raised while parsing is rethrown as IllegalArgumentException
     * quoting the header; other exceptions from parse pass through unchanged.
     */
    public Cookie(String header) {
        try {
            parse(header);
        } catch (IndexOutOfBoundsException ioobe) {
            throw new IllegalArgumentException("Invalid cookie header (" + header + ")");
        }
    }

    private void parse(String header) {
        int offset;
        offset = 0;

        int headerSize = header.length();

        // Walks the header one segment at a time: leading spaces are skipped, a segment ends at
        // the next ';' or at the end, and offset jumps past that ';'. Example: "id=42; path=/app;
        // secure" gives name "id", value "42", path "/app" and secure true.
        while (offset < headerSize) {
            if (header.charAt(offset) == ' ') {
                offset += 1;
            } else {
                int end;
                if ((end = header.indexOf(';', offset)) == -1) {
                    end = headerSize;
                }

                int equal;
                // The '=' search is not bounded by the segment, so an '=' found only in a later
                // segment fails the equal < end test and the segment becomes a bare key with a
                // null value.
                if ((equal = header.indexOf('=', offset)) == -1) {
                    equal = headerSize;
                }

                String key;
                String val;
                String keyLowercase;
                if (equal < end) { // attribute/value pair ?
                    key = header.substring(offset, equal);
                    val = header.substring(equal + 1, end);
                } else {
                    key = header.substring(offset, end);
                    val = null;
                }

                if (name == null) {
                    name = key;
                    value = val;
                } else if ((keyLowercase = key.toLowerCase()).equals("expires")) {
                    expires = HttpDate.parseDate(val, '-');
                } else if (keyLowercase.equals("domain")) {
                    // Rejects a domain that starts with '.' and has no further dot, such as
                    // ".com"; ".a.b" or a name without a leading dot is accepted.
                    if (!(val.startsWith(".") && val.indexOf('.', 1) == -1)) {
                        domain = val;
                    } else {
                        throw new IllegalArgumentException("Invalid domain name (" + val + ")");
                    }

                } else if (keyLowercase.equals("path")) {
                    if (val.startsWith("/")) {
                        path = val;
                    } else {
                        throw new IllegalArgumentException("Invalid path (" + val + ")");
                    }

                } else if (keyLowercase.equals("secure")) {
                    secure = true;
                } else if (keyLowercase.equals("custom")) {
                    custom = true;
                }

                offset = end + 1;
            }

        }
    }

    /**
     * Joins only name=value pairs with "; ", dropping every attribute; an empty array gives an
     * empty string.
     */
    public static String toHeader(Cookie[] array) {
        StringBuffer result = new StringBuffer();
        int index = 0;

        while (index < array.length) {
            if (index != 0) {
                result.append("; ");
            }

            result.append(array[index].name);
            result.append('=');
            result.append(array[index].value);
            index++;
        }

        return result.toString();
    }

    public final String toString() {
        StringBuffer result;
        (result = new StringBuffer()).append(name);
        result.append('=');
        result.append(value);

        // An expires of 0 is treated as unset and left out.
        if (expires != 0L) {
            result.append("; expires=");
            result.append(HttpDate.formatDate(expires, '-'));
        }

        if (domain != null) {
            result.append("; domain=");
            result.append(domain);
        }

        if (path != null) {
            result.append("; path=");
            result.append(path);
        }

        if (secure) {
            result.append("; secure");
        }

        if (custom) {
            result.append("; custom");
        }

        return result.toString();
    }
}
