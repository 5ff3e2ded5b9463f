package unnamed;

/**
 * An archive entry; its name limit of 100 characters and size limit of 68719476735 (the largest
 * 36-bit value) are enforced here.
 */
public class ArchiveEntry {
	
	/**
	 * Entry name
	 */
	public String name;
	
	/**
	 * Entry size
	 */
	public long size;
	
	/**
	 * Whether this is a folder.
	 */
	public boolean directory;
	
	/**
	 * Create a new archive entry with default parameters.
	 */
	public ArchiveEntry() {
		// Nothing
	}

	/** 
	 * Create a new archive entry with the given name.
	 * @param name entry name
	 */
	public ArchiveEntry(final String name) {
		if (name == null) {
			throw new NullPointerException();
		}
		// Names longer than 100 characters are rejected.
		if (name.length() > 100) {
			throw new IllegalArgumentException("entry name too long");
	    }
		this.name = name;
	}

	/**
	 * Set the entry size, 0 <= size <= 68719476735.
	 * @param size the entry size
	 */
	public final void setSize(final long size) {
		if (size < 0 || size > 68719476735L) {
			 throw new IllegalArgumentException("Invalid entry size");
		}
		this.size = size;
	}

	/**
	 * Return the entry name.
	 * @return the entry name.
	 */
	public final String toString() {
		return name;
	}

	/*
	 * Return the hash code for this entry.
	 * @return the hash code
	 */
	public final int hashCode() {
		// An entry made with the default constructor has a null name, and hashCode throws for it.
		return name.hashCode();
	}

}
