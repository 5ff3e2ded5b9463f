package unnamed;

/**
 * Plain holder for a cached HTTP reply: its file name, URL and headers; size is an int, unlike
 * the long times.
 */
final class FileInfo {
	public String name;
	public String url;
	public String etag;
	public String type;
	public int size;
	public long modified;
	public long date;
	public long expires;
}
