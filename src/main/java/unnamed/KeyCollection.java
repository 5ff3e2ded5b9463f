package unnamed;

/**
 * A collection of names gathered one by one.
 */
public interface KeyCollection {
    /**
     * Counts the keys gathered so far.
     */
    int size();
    boolean addKey(Object key);
    Object[] toArray(Object[] result);
}
