package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The size is the sum of entry sizes, not the number of entries. For example, with a maximum
 * of 10, two entries of size 4 give a size of 8. Putting a third entry of size 4 evicts
 * the least recently used one.
 */
public class LruCache {
    private int maxSize;
    private int currentSize;
    private Hashtable map;
    /**
     * Sentinel of a circular list: head.next is the most recently used entry and head.prev the
     * least.
     */
    private ListNode head;

    public LruCache(int maxSize) {
        if (maxSize < 0)
            throw new IllegalArgumentException();
        this.maxSize = maxSize;
        currentSize = 0;
        map = new Hashtable();
        head = new ListNode(null, null, 0);
        head.prev = head.next = head;
    }

    public final synchronized int size() {
        return currentSize;
    }

    private synchronized int entryCount() {
        return map.size();
    }

    public final synchronized void clear() {
        map.clear();
        currentSize = 0;
        head.prev = head.next = head;
    }

    public final synchronized Object get(Object key) {
        ListNode entry;
        if ((entry = (ListNode) map.get(key)) != null) {
            ListNode head = this.head;
            entry.unlink();
            entry.insertAfter(head);
            return entry.value;
        }
        return null;
    }

    /**
     * Replacing an existing key swaps its value and size but does not move it to the front. A
     * new entry whose size exceeds the maximum evicts everything, itself included.
     */
    public final synchronized Object put(Object key, Object value,
            int size) {

        Object old;
        old = null;
        ListNode entry;
        if ((entry = (ListNode) map.get(key)) == null) {
            ListNode added;
            added = new ListNode(key, value, size);
            map.put(key, added);
            added.insertAfter(head);
        } else {
            old = entry.value;
            currentSize -= entry.size;
            entry.value = value;
            entry.size = size;
        }
        currentSize += size;
        while (currentSize > maxSize) {
            ListNode eldest;
            eldest = (ListNode) map.remove(head.prev.key);
            // Exceptions from entryRemoved are swallowed so eviction always completes.
            try {
                entryRemoved(eldest.value);
            } catch (Throwable th) {
            }
            eldest.unlink();
            currentSize -= eldest.size;
        }
        return old;
    }

    /**
     * Called only on eviction, never by remove() or clear().
     */
    protected void entryRemoved(Object value) {
    }

    public final synchronized Object remove(Object key) {
        ListNode entry;

        if ((entry = (ListNode) map.remove(key)) != null) {
            entry.unlink();
            currentSize -= entry.size;
            return entry.value;
        }
        return null;
    }

    public final synchronized Enumeration values() {
        ListNode head = this.head;
        Vector v = new Vector(entryCount());
        for (ListNode current = head.next; current != head; current =
                current.next) {
            v.addElement(current.value);
        }
        return v.elements();
    }

    public final synchronized String toString() {
        ListNode head = this.head;
        ListNode current;
        StringBuffer sb = new StringBuffer("{");
        for (current = head.next; current != head; current = current.next) {
            sb.append(current.key).append('=').append(current.value).append('(').
                append(current.size).append(')');
            if (current.next != head)
                sb.append(", ");
        }
        sb.append('}');
        return sb.toString();
    }
}
