/*
 * Collects objects in insertion order in a public Vector, allowing duplicates. It can copy them
 * into an array or format them as a bracketed, comma-separated list such as "[a, b]".
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class ObjectList implements KeyCollection {
    public Vector items;

    public final int size() {
        return items.size();
    }

    public ObjectList() {
        items = new Vector();
    }

    /**
     * Always returns true, since every key is appended.
     */
    public final boolean addKey(Object key) {
        items.addElement(key);

        return true;
    }

    public final boolean addAll(Object[] keys) {
        synchronized (items) {
            int i = 0;

            while (i < keys.length) {
                items.addElement(keys[i]);
                i++;
            }

        }

        return true;
    }

    public final Object[] toArray(Object[] array) {
        Enumeration iter = items.elements();
        int count = items.size();

        // The given array is reused when it is long enough, and slots past the copied items keep
        // their old contents; for example, items a, b copied into {x, y, z} give {a, b, z}.
        if (array == null || array.length < count) {
            array = new Object[count];
        }

        int index = 0;

        while (iter.hasMoreElements()) {
            array[index] = iter.nextElement();
            index++;
        }

        return array;
    }

    public final String toString() {
        StringBuffer buf;
        buf = new StringBuffer("[");

        boolean afterFirst = false;
        Enumeration iter = items.elements();

        while (iter.hasMoreElements()) {
            Object key = iter.nextElement();

            if (afterFirst) {
                buf.append(", ");
            }

            buf.append(key);
            afterFirst = true;
        }

        buf.append(']');

        return buf.toString();
    }
}
