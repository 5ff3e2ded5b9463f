/*
 * Keeps a set of objects as the keys of a Hashtable, each mapped to the same placeholder value.
 * Membership and duplicate detection therefore follow the keys' equals and hashCode, and toArray
 * and toString list the keys in whatever order the Hashtable enumerates them.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ObjectSet implements KeyCollection{

    private static final Object PRESENT_VALUE = "";
    private Hashtable map;

    public final int size() {return map.size();}
    public final boolean contains(Object o) {return map.containsKey(o);}
    /**
     * Returns true only when o was not present before, and Hashtable rejects a null key with
     * NullPointerException.
     */
    public final boolean addKey(Object o)
    {
        Object result;
        result = map.put(o, PRESENT_VALUE);
        if (result == null) {
            return true;
        }
        return false;
    }

    public final Object[] toArray(Object[] result)
    {
        int count;
        Enumeration keys;
        count = map.size();
        // A given array is reused when it is large enough, and the slots past size() keep their
        // old contents.
        if (result == null || result.length < count) result = new Object[count];
        keys = map.keys();
        count = 0;
        while (keys.hasMoreElements()) {
            result[count] = keys.nextElement();
            ++count;
        }
        return result;
    }

    public ObjectSet() {map = new Hashtable();}

    public final String toString()
    {
        StringBuffer result;
        Enumeration keys;
        int count;
        Object value;

        result = new StringBuffer("[");
        keys = map.keys();
        count = 0;
        while (keys.hasMoreElements()) {
            value = keys.nextElement();
            if (count != 0) result.append(", ");
            result.append(value);
            ++count;
        }
        result.append(']');
        return result.toString();
    }
}
