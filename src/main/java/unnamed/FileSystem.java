/*
 * Declares what a storage backend gives ResourceLoader: space queries, existence and directory
 * tests, deletion, listing, opening streams, path translation and flush. Every method except
 * isRemote can throw IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A provider of hierarchical resources for {@link ResourceLoader}.
 */
public interface FileSystem {
    boolean isRemote();
    long getAvailableSize() throws IOException;
    long getTotalSize() throws IOException;
    boolean exists(String name) throws IOException;
    boolean isDirectory(String name) throws IOException;
    boolean delete(String name) throws IOException;
    boolean deleteDirectory(String name) throws IOException;
    /**
     * Adds the names into the caller's collection instead of returning one.
     */
    void list(String dir, KeyCollection names) throws IOException;
    InputStream openInput(String name) throws IOException;
    OutputStream openOutput(String name, boolean append) throws IOException;
    String translatePath(String name) throws IOException;
    void flush() throws IOException;
}
