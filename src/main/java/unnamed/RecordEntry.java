package unnamed;

/**
 * An entry identified by a non-null name.
 */
public final class RecordEntry extends ArchiveEntry {
    /**
     * Creates an entry with the given name.
     *
     * @param name a non-null string
     *
     * @throws NullPointerException if <code>name</code> is <code>null</code>
     */
    public RecordEntry(String name) {
        // The check runs before the assignment, so this constructor never stores a null name.
        if (name == null) {
            throw new NullPointerException();
        }
        this.name = name;
    }
}
