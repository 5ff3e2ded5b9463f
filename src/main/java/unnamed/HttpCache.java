/*
 * Caches HTTP reply bodies as files under /var/cache, indexed in memory by URL string, with each
 * entry weighted by its body size against a 256 KB budget. Lookups give expiry and validators
 * (etag, last-modified) and open a CachedHttpConnection over the stored file. storeConnection
 * reads a whole reply into memory, writes it out and indexes it; if that write fails, it serves
 * the reply from memory instead. updateCached refreshes expiry and date after a not-modified
 * reply.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.HttpConnection;

/**
 * Keeps the bodies of HTTP replies that carry an expiration in /var/cache, with an in-memory LRU
 * index keyed by URL whose size is the total body size.
 */
final class HttpCache {
    private static final String FOLDER = "/var/cache/";
    private static final int MAX_BYTES = 256 * 1024;
    private static final CacheEntryEvictor index = new CacheEntryEvictor(MAX_BYTES);

    private HttpCache() {
    }

    private static FileInfo lookup(ParsedUrl url) {
        return (FileInfo) index.get(url.toString());
    }

    static boolean isCached(ParsedUrl url) {
        FileInfo entry = lookup(url);
        // An entry whose expiry equals the current time already counts as stale.
        return entry != null && entry.expires > App.currentTimeMillis();
    }

    static HttpConnection getCached(ParsedUrl url, boolean allowExpired) {
        FileInfo entry = lookup(url);
        // With allowExpired set, a stale entry is still served. storeConnection relies on this to
        // return the entry it has just put.
        if (entry == null || (!allowExpired && entry.expires <= App.currentTimeMillis())) {
            return null;
        }
        return new CachedHttpConnection(url, FOLDER + entry.name, entry.type, entry.size,
                entry.date, entry.expires, entry.modified);
    }

    static long getLastModified(ParsedUrl url) {
        FileInfo entry = lookup(url);
        return entry != null ? entry.modified : 0L;
    }

    static String getEtag(ParsedUrl url) {
        FileInfo entry = lookup(url);
        return entry != null ? entry.etag : null;
    }

    static long getExpiration(ParsedUrl url) {
        FileInfo entry = lookup(url);
        return entry != null ? entry.expires : 0L;
    }

    static void updateCached(ParsedUrl url, HttpConnection notModified) throws IOException {
        FileInfo entry = lookup(url);
        if (entry != null) {
            entry.expires = notModified.getExpiration();
            entry.date = notModified.getDate();
        }
    }

    static HttpConnection storeConnection(ParsedUrl url, HttpConnection conn) throws IOException {
        ExposedByteArrayStream body = new ExposedByteArrayStream((byte) 0);
        App.copy(conn.openInputStream(), body);
        FileInfo entry = new FileInfo();
        entry.name = Long.toString(UniqueTime.nextMillis(), 16);
        entry.url = url.toString();
        entry.etag = conn.getHeaderField("etag");
        entry.type = conn.getType();
        entry.size = body.size();
        entry.modified = conn.getLastModified();
        entry.date = conn.getDate();
        entry.expires = conn.getExpiration();
        try {
            // An oversized body and a failed write both land in the catch. The caller still gets
            // the body from memory, and nothing is indexed.
            if (entry.size > MAX_BYTES) {
                throw new IOException("Reply too large to cache");
            }
            OutputStream out = ResourceLoader.openOutput(FOLDER + entry.name, false);
            out.write(body.getBuffer(), 0, entry.size);
            out.close();
        } catch (Exception e) {
            Log.warn("Couldn't cache URL " + url, e);
            return new BufferedHttpConnection(conn, body.getBuffer(), entry.size);
        }
        conn.close();
        // Any older entry for the same URL is removed and passed to entryRemoved before the new
        // one is put.
        Object old = index.remove(entry.url);
        if (old != null) {
            index.entryRemoved(old);
        }
        index.put(entry.url, entry, entry.size);
        return getCached(url, true);
    }

    static int cacheSize() {
        return index.size();
    }

    static void flush() {
        // Every entry goes through entryRemoved before the index is cleared.
        for (Enumeration e = index.values(); e.hasMoreElements();) {
            index.entryRemoved(e.nextElement());
        }
        index.clear();
    }
}
