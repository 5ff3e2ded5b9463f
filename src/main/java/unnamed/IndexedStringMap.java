package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Keys kept in order plus a value table. The value at an index is looked up using the key at that
 * index.
 */
public class IndexedStringMap {
    public final Vector keys = new Vector();
    public final Hashtable valuesByKey = new Hashtable();

    /**
     * An out-of-range index returns null instead of throwing.
     */
    public final String getKey(int index) {
        try {
            return (String) keys.elementAt(index);
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            return null;
        }
    }

    public final String getValueAt(int index) {
        String key;
        if ((key = getKey(index)) == null) {
            return null;
        } else {
            return getValue(key);
        }
    }

    public final String getValue(String key) {
        return (String) valuesByKey.get(key);
    }

    public final void clear() {
        keys.removeAllElements();
        valuesByKey.clear();
    }
}
