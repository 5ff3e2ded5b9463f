/*
 * Maps file operations onto RMS record stores through a static table from absolute paths to store
 * ids, so every instance sees the same files. Lookups, existence checks and listings only consult
 * that table, while reading, deleting and sizing open the record store for an id. Directories are
 * not stored: a path counts as one when some file name starts with it plus '/'. Every
 * RecordStoreException caught is turned into an IOException. It also parses XML resources into
 * Attribute trees through XmlParser and NodeStack, and writes such trees back as indented XML
 * text.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * File system implementation on top of RMS. Each file is stored in its own
 * record store; the record with id 2 holds the file content.
 */
public final class RmsFileSystem {
    /**
     * Id of the last record store handed out; RecordOutputStream takes the next one.
     */
    public long storeId;

    /**
     * File names mapped to the ids of their record stores.
     */
    static final Hashtable entries = new Hashtable();

    private RmsFileSystem() {
    }

    /**
     * The stream is closed in finally, so it is released even when parsing throws.
     */
    public static Attribute parseResource(String name, ObjectRegistry registry) throws IOException, ScriptParseException {
        InputStream stream = ResourceLoader.openInput(name);

        Attribute result;
        try {
            result = parse(stream, registry);
        } finally {
            stream.close();
        }

        return result;
    }

    /**
     * XmlParser pushes built nodes onto the stack; a complete document leaves just the root, and
     * any other depth throws IllegalStateException instead of returning a partial tree.
     */
    public static Attribute parse(InputStream stream, ObjectRegistry registry) throws EOFException, ScriptParseException {
        AttributeReader reader = new AttributeReader(registry);
        NodeStack stack = new NodeStack(registry);
        (new XmlParser(reader)).parse(stream, stack);
        if (stack.stack.size() != 1) {
            throw new IllegalStateException("Invalid stack size");
        } else {
            return (Attribute) stack.stack.pop();
        }
    }

    /**
     * Writes the element as a tag with its non-null attributes, an Attribute value being written
     * as its name. A Container gets its children one per line, each indented two spaces more, then
     * a closing tag; any other element is self-closed. For example a container box holding one
     * text child at indent "" yields "<box>\n  <text/>\n</box>". The buffer is returned so the
     * recursive call can chain the newline.
     */
    static StringBuffer appendElement(StringBuffer buffer, Attribute element, String indent) {
        String tagName = element.getTypeName();
        buffer.append(indent).append("<").append(tagName);
        Enumeration names = element.enumerateAttributes();

        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            Object value = element.getAttribute(name);
            if (value instanceof Attribute) {
                value = ((Attribute) value).getName();
            }

            if (value != null) {
                buffer.append(" ").append(name).append("=\"").append(value).append("\"");
            }
        }

        if (element instanceof Container) {
            buffer.append(">\n");
            Container container = (Container) element;
            int size = container.children.size();

            for (int i = 0; i < size; ++i) {
                appendElement(buffer, container.getChild(i), indent + "  ").append("\n");
            }

            buffer.append(indent).append("</").append(tagName).append(">");
        } else {
            buffer.append("/>");
        }

        return buffer;
    }

    public final boolean isNative() {
        return false;
    }

    /**
     * The four known RecordStoreException subclasses get fixed messages; any other keeps its own
     * message.
     */
    public static IOException toIOException(RecordStoreException e) {
        String message;
        if (e instanceof InvalidRecordIDException) {
            message = "Record ID not found";
        } else if (e instanceof RecordStoreNotFoundException) {
            message = "Record store not found";
        } else if (e instanceof RecordStoreFullException) {
            message = "Record store is full";
        } else if (e instanceof RecordStoreNotOpenException) {
            message = "Record store is closed";
        } else {
            message = e.getMessage();
        }

        return new IOException(message);
    }

    /**
     * Opens the record store for id, creating it only when create is true; the caller must close
     * it.
     */
    public static RecordStore openStore(long id, boolean create) throws RecordStoreException {
        String storeName = null + "#" + id;
        return RecordStore.openRecordStore(storeName, create);
    }

    /**
     * A file's store must hold exactly two records with the content in record 2, and any other
     * count throws IOException. An empty record comes back as a zero-length array. The store is
     * closed before the record is returned or an error propagates.
     */
    public static byte[] readStore(long id) throws IOException {
        try {
            RecordStore store = openStore(id, false);

            byte[] record;
            try {
                if (store.getNumRecords() != 2) {
                    throw new IOException("Invalid record store");
                }

                record = store.getRecord(2);
                if (record == null) {
                    record = new byte[0];
                }
            } finally {
                store.closeRecordStore();
            }

            return record;
        } catch (RecordStoreException e) {
            throw toIOException(e);
        }
    }

    /**
     * Deletes only the store; delete removes the table entry itself.
     */
    public static void deleteStore(long id) throws IOException {
        try {
            String storeName = null + "#" + id;
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreException e) {
            throw toIOException(e);
        }
    }

    /**
     * Store 0 is opened with create so there is always a store to report free space.
     */
    public final long getAvailableSize() throws IOException {
        long available;
        try {
            RecordStore store = openStore(0L, true);

            try {
                available = store.getSizeAvailable();
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            throw toIOException(e);
        }

        return available;
    }

    /**
     * Sums the used and free size of store 0 plus the used size of each file's store. File stores
     * are opened without create, so a table entry whose store is gone fails with "Record store not
     * found".
     */
    public final long getTotalSize() throws IOException {
        try {
            long total;
            RecordStore store = openStore(0L, true);

            try {
                total = (long) store.getSize() + store.getSizeAvailable();
            } finally {
                store.closeRecordStore();
            }

            Enumeration names = entries.keys();

            while (names.hasMoreElements()) {
                long id = (Long) entries.get(names.nextElement());
                RecordStore entryStore = openStore(id, false);

                try {
                    total += entryStore.getSize();
                } finally {
                    entryStore.closeRecordStore();
                }
            }

            return total;
        } catch (RecordStoreException e) {
            throw toIOException(e);
        }
    }

    /**
     * Every path must start with '/', else IllegalArgumentException; -1 marks a path missing from
     * the table.
     */
    private static long findStoreId(String path) {
        if (!path.startsWith("/")) {
            throw new IllegalArgumentException(
                    "File name " + path + " is invalid");
        } else {
            Long id = (Long) entries.get(path);
            return id != null ? id.longValue() : -1L;
        }
    }

    public final boolean exists(String path) {
        long id = findStoreId(path);
        return id != -1L;
    }

    /**
     * For example "/a" is a directory when "/a/b" is in the table, but not when only "/ab" is.
     */
    public final boolean isDirectory(String path) {
        if (!path.startsWith("/")) {
            throw new IllegalArgumentException(
                    "File name " + path + " is invalid");
        } else {
            if (!path.endsWith("/")) {
                path = path + "/";
            }

            Enumeration names = entries.keys();

            String name;
            do {
                if (!names.hasMoreElements()) {
                    return false;
                }

                name = (String) names.nextElement();
            } while (!name.startsWith(path));

            return true;
        }
    }

    /**
     * A missing name returns false unless it is a directory, which throws. The table entry is
     * removed before the store, so if deleteStore fails the file is already gone from the table.
     */
    public final boolean delete(String path) throws IOException {
        long id = findStoreId(path);
        if (id == -1L) {
            if (this.isDirectory(path)) {
                throw new IOException(path + " is a directory");
            } else {
                return false;
            }
        } else {
            entries.remove(path);
            deleteStore(id);
            return true;
        }
    }

    /**
     * A file path throws. Every file whose name starts with the path plus '/' is deleted, nested
     * ones included, and the result is true if at least one was.
     */
    public final boolean deleteDirectory(String path) throws IOException {
        if (this.exists(path)) {
            throw new IOException(path + " is not a directory");
        } else {
            if (!path.endsWith("/")) {
                path = path + "/";
            }

            boolean deleted = false;
            Enumeration names = entries.keys();

            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                if (name.startsWith(path)) {
                    deleted |= this.delete(name);
                }
            }

            return deleted;
        }
    }

    /**
     * Reports each direct child once per file beneath it: for "/a/", the name "/a/b/c" gives "b/"
     * and "/a/d" gives "d", so a subdirectory name can arrive several times. A path naming a file
     * throws.
     */
    public final void listEntries(String path, KeyCollection consumer) throws IOException {
        if (this.exists(path)) {
            throw new IOException(path + " is not a directory");
        } else {
            if (!path.endsWith("/")) {
                path = path + "/";
            }

            int prefixLength = path.length();
            Enumeration names = entries.keys();

            while (true) {
                String name;
                do {
                    if (!names.hasMoreElements()) {
                        return;
                    }

                    name = (String) names.nextElement();
                } while (!name.startsWith(path));

                // entry name up to and including the next '/', if any
                int end = name.indexOf(47, prefixLength);
                // With no further '/', end becomes the last index so the substring below runs to
                // the end of the name.
                if (end == -1) {
                    end = name.length() - 1;
                }

                consumer.addKey(name.substring(prefixLength, end + 1));
            }
        }
    }

    /**
     * Unknown paths throw MissingFileException; otherwise the stream is built from the path's
     * store id.
     */
    public final InputStream openInputStream(String path) throws IOException {
        long id = findStoreId(path);
        if (id == -1L) {
            throw new MissingFileException(path);
        } else {
            return new BlobInputStream(id);
        }
    }

    /**
     * An unknown path that is a directory throws; an unknown file gets a stream with id -1, an
     * existing one its store id.
     */
    public final OutputStream openOutputStream(String path, boolean append)
            throws IOException {
        long id = findStoreId(path);
        if (id == -1L) {
            if (this.isDirectory(path)) {
                throw new IOException(path + " is a directory");
            } else {
                return new RecordOutputStream(this, path, -1L);
            }
        } else {
            return new RecordOutputStream(this, path, id);
        }
    }

    public final String getCanonicalPath(String path) {
        return null;
    }

    /**
     * Empties the shared path table only; no record store is deleted.
     */
    public final void clearAll() {
        entries.clear();
    }
}
