/*
 * Serves files as class-path resources through getResourceAsStream and refuses every write: output
 * always throws, deletion throws for an existing file, no name is a directory, and both sizes
 * report 0. Existence checks and reads go through openResource, which requires a leading '/'.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ReadOnlyFileSystem implements FileSystem {

    public final void flush() {
    }

    public final boolean isRemote() {
        return false;
    }

    public final long getAvailableSize() {
        return 0L;
    }

    public final long getTotalSize() {
        return 0L;
    }

    private InputStream openResource(String fileName) {
        if (!fileName.startsWith("/")) {
            throw new IllegalArgumentException("File name " + fileName + " is invalid");
        }

        // The root itself maps to no resource, so "/" never exists and cannot be opened.
        if (fileName.equals("/")) {
            return null;
        }

        return getClass().getResourceAsStream(fileName);
    }

    public final boolean exists(String fileName) throws IOException {
        InputStream is;

        // Existence is tested by actually opening the resource and then closing the stream again.
        if ((is = openResource(fileName)) == null) {
            return false;
        }

        is.close();
        return true;
    }

    public final boolean isDirectory(String fileName) {
        return false;
    }

    /**
     * A missing file returns false instead of throwing, so only existing resources report the
     * read-only error.
     */
    public final boolean delete(String fileName) throws IOException {
        if (exists(fileName)) {
            throw new IOException("Cannot delete file " + fileName + " (file system is read only)");
        }

        return false;
    }

    public final boolean deleteDirectory(String fileName) throws IOException {
        if (exists(fileName)) {
            throw new IOException(fileName + " is not a directory");
        }

        return false;
    }

    /**
     * Adds no names; an existing resource is reported as not being a directory.
     */
    public final void list(String name, KeyCollection names) throws IOException {
        if (exists(name)) {
            throw new IOException(name + " is not a directory");
        }
    }

    public final InputStream openInput(String name) throws MissingFileException {
        InputStream is;

        if ((is = openResource(name)) == null) {
            throw new MissingFileException(name);
        }

        return is;
    }

    public final OutputStream openOutput(String fileName, boolean append) throws IOException {
        throw new IOException("Cannot create file " + fileName + " (file system is read only)");
    }

    public final String translatePath(String name) {
        return null;
    }
}
