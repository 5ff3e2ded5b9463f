package unnamed;

/**
 * Plain holder for file metadata; size is an int, unlike the long timestamps.
 */
final class FileInfo {
	public String name;
	public String path;
	public String label;
	public String type;
	public int size;
	public long modified;
	public long created;
	public long accessed;
}
