/*
 * An LRU cache whose evicted values are FileInfo entries; each removal deletes that entry's file
 * under /var/cache/ and logs any failure.
 */
package unnamed;

final class CacheEntryEvictor extends LruCache {
    CacheEntryEvictor(int maxBytes) {
        super(maxBytes);
    }
    
    protected final void entryRemoved(Object value) {
        try {
            FileInfo entry = (FileInfo) value;
            ResourceLoader.delete("/var/cache/" + entry.name);
        } catch (Exception e) {
            Log.error(e);
        }
    }
}
