package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Lines kept in order plus a key table. A line's value is looked up using the line text as the
 * key.
 */
public class IndexedStringMap {
    public final Vector lines = new Vector();
    public final Hashtable valuesByKey = new Hashtable();

    /**
     * An out-of-range index returns null instead of throwing.
     */
    public final String getLine(int line) {
        try {
            return (String) lines.elementAt(line);
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            return null;
        }
    }

    public final String getValueAtLine(int line) {
        String lastKey;
        if ((lastKey = getLine(line)) == null) {
            return null;
        } else {
            return getValue(lastKey);
        }
    }

    public final String getValue(String key) {
        return (String) valuesByKey.get(key);
    }

    public final void clear() {
        lines.removeAllElements();
        valuesByKey.clear();
    }
}
