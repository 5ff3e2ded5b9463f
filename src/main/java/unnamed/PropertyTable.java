package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is an equivalent to java.util.Properties.
 *
 */
public final class PropertyTable extends Hashtable {

    public PropertyTable(byte unused) {
        this();
    }

    private PropertyTable() {
    }
    
    /**
     * Returns the value of a property.
     * 
     */
    public final String getProperty(String key) {
        
        // Stored values other than String make this cast throw ClassCastException.
        return (String) this.get(key);
        
    }

    /**
     * Returns the value of a property or some specified default value if
     * the property is not defined.
     * 
     */
    public final String getPropertyOrDefault(String key, String def) {
        
        String r;
        
        if ((r = this.getProperty(key)) == null) {
            return def;
        }
        return r;
        
    }

    /**
     * Returns true if the character is a whitespace character.
     * 
     */
    private static boolean isWhitespace(final char c) {
        // Space, tab, carriage return, line feed and form feed.
        return c == 32 ||
               c == 9  ||
               c == 13 ||
               c == 10 ||
               c == 12;
    }

    /**
     * Reads a properties file.
     *
     * @param stream the input stream
     * @param encoding encoding of file
     *
     */
    public final void load(InputStream stream, String encoding) {

        try {

            InputStreamReader innerReader = new InputStreamReader(stream, encoding);
            LineReader lineReader = new LineReader(innerReader, (byte) 0);

            String line;

            // A later line with the same key replaces the earlier value.
            while ((line = lineReader.readLine()) != null) {

                int pos = 0;
                int len = line.length();

                /* Skip initial whitespace */

                for (;pos < len; pos++) {
                    if (!isWhitespace(line.charAt(pos))) {
                        break;
                    }
                }

                /* Skip empty lines and comments */

                if (pos == len) {
                    continue;
                }
                char c = line.charAt(pos);
                if (c == '#' || c == '!') {
                    continue;
                }

                /* Find value-divider character */

                int pos_eq = pos;

                // The key ends at the first '=' or ':'; with neither, the whole rest of the line
                // is the key and the value is empty.
                for (;pos_eq < len; pos_eq++) {
                    c = line.charAt(pos_eq);
                    if (c == '=' || c == ':') {
                        break;
                    }
                }

                /* Find end of key */
                int pos_end = pos_eq;

                for (;pos_end > pos; pos_end--) {
                    if (!isWhitespace(line.charAt(pos_end - 1))) {
                        break;
                    }
                }

                // "  a b = c " gives key "a b" and value "c ", since trailing value whitespace is
                // kept.
                String key = line.substring(pos, pos_end);

                /* Skip whitespace after value-divider character */ 

                while (pos_eq+1 < len && isWhitespace(line.charAt(pos_eq + 1))) {
                    pos_eq++;
                }

                String value = pos_eq < len ? line.substring(pos_eq + 1) : "";

                this.put(key, value);

            }

        } catch (Throwable thrown) {
            // Any failure, including an unsupported encoding, reaches the caller unwrapped.
            throw rethrow(thrown);
        }

    }
    
    /**
     * Serialize the table to a string.
     * 
     */
    public final String toString() {
        
        StringBuffer sb = new StringBuffer();
        
        Object key;
        Object value;
        
        // Lines come out in the order keys() yields, not load order.
        for (Enumeration e = this.keys(); e.hasMoreElements(); ) {
            
            key = e.nextElement();
            value = this.get(key);
            sb.append(key).append('=').append(value).append('\n');
            
        }
        
        return sb.toString();
        
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
     
}
