/*
 * Keeps a flat name-to-id index in memory (entries), which saveIndex writes whole to record 1 of
 * the store ending in "#0", while each file's bytes are record 1 of the store named prefix + "#" +
 * id. Directories are not stored: a name counts as one when some entry starts with it plus "/".
 * The constructor loads the index, and openInput and openOutput pass this object and the file's id
 * to the stream classes. Each method opens, uses and closes the stores it touches, and record
 * store failures surface as IOException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/** A file system kept in record stores: store 0 holds the index that maps file
    names to record store ids, and each file lives in a record store of its own. */
public final class RecordStoreFileSystem implements FileSystem {

    private String storePrefix;
    Hashtable entries;
    /**
     * Holds the highest id found in the stored index, at least 1, and loadIndex raises it.
     */
    long nextId;

    public RecordStoreFileSystem(String storePrefix) throws IOException
    {
        this.storePrefix = null;
        entries = new Hashtable();
        nextId = 1;
        try {
            RecordStore rs;
            byte[] data;
            this.storePrefix = storePrefix;
            rs = openStore(0, true);
            // The index store must hold at most one record; an empty store gets an empty record,
            // which must receive id 1 because every read and write uses record 1.
            if (rs.getNumRecords() > 1) throw new IOException("Invalid record store");
            if (rs.getNumRecords() == 0) {
                if (rs.addRecord(null, 0, 0) != 1) throw new IOException("Invalid record ID");
            } else {
                data = rs.getRecord(1);
                // A record added with no data can read back as null, so a fresh index loads
                // nothing.
                if (data != null) loadIndex(data);
            }
            rs.closeRecordStore();
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw toIOException(e);
        }
    }

    public final boolean isRemote() {return false;}

/** Translates a record store failure into an IOException with a readable message. */
static IOException toIOException(RecordStoreException e)
{
    String s;
    if (e instanceof InvalidRecordIDException)
        s = "Record ID not found";
    else if (e instanceof RecordStoreNotFoundException)
        s = "Record store not found";
    else if (e instanceof RecordStoreFullException)
        s = "Record store is full";
    else if (e instanceof RecordStoreNotOpenException)
        s = "Record store is closed";
    else
        s = e.getMessage();
    return new IOException(s);
}

/**
 * Reads name and id pairs in the format saveIndex writes until the bytes run out, and nextId ends
 * at the largest id seen.
 */
private void loadIndex(byte[] data) throws IOException {
    ByteArrayInputStream bais;
    DataInputStream dis;
    bais = new ByteArrayInputStream(data);
    dis = new DataInputStream(bais);
    while (dis.available() != 0) {
        String name;
        long id;
        name = dis.readUTF();
        id = dis.readLong();
        entries.put(name, new Long(id));
        if (id > nextId) nextId = id;
    }
    dis.close();
}

/** Save the index to non-volatile storage. */
final void saveIndex() throws IOException
{
    // Only the first bas.size() bytes of the buffer are saved.
    ExposedByteArrayStream bas = new ExposedByteArrayStream();
    DataOutputStream dos = new DataOutputStream(bas);

    Enumeration keys;
    keys = entries.keys();
    // Pairs go out in Hashtable order, which loadIndex does not depend on.
    while (keys.hasMoreElements()) {
        String name;
        Long id;
        name = (String)keys.nextElement();
        id = (Long)entries.get(name);
        dos.writeUTF(name);
        dos.writeLong(id.longValue());
    }
    dos.flush();
    dos.close();

    saveRecord(0, bas.getBuffer(), bas.size());
}

// Record store interface
final RecordStore openStore(long id, boolean create) throws RecordStoreException {
    String name;
    // Id 0 names the index store and each file's id names its own store.
    name = storePrefix + "#" + id;
    return RecordStore.openRecordStore(name, create);
}

final void saveRecord(long id, byte[] data, int length) throws IOException
{
    try {
        RecordStore rs;
        boolean closed;
        // With create false, the store must already exist and hold exactly one record, which
        // setRecord then replaces.
        rs = openStore(id, false);
        // closed is set just before the close, so the finally closes the store only when something
        // failed earlier, and a close that itself fails is not tried again.
        closed = false;
        try {
            if (rs.getNumRecords() != 1) throw new IOException("Invalid record store");
            rs.setRecord(1, data, 0, length);
            closed = true;
            rs.closeRecordStore();
        } finally {
            if (!closed) rs.closeRecordStore();
        }
    } catch (javax.microedition.rms.RecordStoreException e) {
        throw toIOException(e);
    }
}

final byte[] loadRecord(long id) throws IOException
{
    try {
        RecordStore rs;
        boolean closed;
        byte[] data;
        rs = openStore(id, false);
        // This uses the same close guard as saveRecord.
        closed = false;
        try {
            if (rs.getNumRecords() != 1) throw new IOException("Invalid record store");
            data = rs.getRecord(1);
            // An empty record can come back as null, so callers always get an array.
            if (data == null) data = new byte[0];
            closed = true;
            rs.closeRecordStore();
        } finally {
            if (!closed) rs.closeRecordStore();
        }
        return data;
    } catch (javax.microedition.rms.RecordStoreException e) {
        throw toIOException(e);
    }
}

final void deleteRecord(long id) throws IOException
{
    try {
        String name;
        name = storePrefix + "#" + id;
        // This removes the file's whole record store, not just its record.
        RecordStore.deleteRecordStore(name);
    } catch (javax.microedition.rms.RecordStoreException e) {
        throw toIOException(e);
    }
}

// General operations
public final long getAvailableSize() throws IOException
{
    RecordStore rs;
    boolean closed;
    long avail;

    try {
        rs = openStore(0, false);
        closed = false;
        try {
            // Free space is read from the index store.
            avail = rs.getSizeAvailable();
            closed = true;
            rs.closeRecordStore();
        } finally {
            if (!closed) rs.closeRecordStore();
        }
        return avail;
    } catch (javax.microedition.rms.RecordStoreException e) {
        throw toIOException(e);
    }
}

public final long getTotalSize() throws IOException
{
    long totSize;
    Enumeration keys;
    try {
        RecordStore rs;
        boolean closed;
        {
            rs = openStore(0, false);
            closed = false;
            try {
                // The total is the index store's size plus its free space plus the size of every
                // file store, and a listed file whose store cannot be opened makes the whole call
                // fail.
                totSize = rs.getSize() + rs.getSizeAvailable();
                closed = true;
                rs.closeRecordStore();
            } finally {
                if (!closed) rs.closeRecordStore();
            }
        }
        keys = entries.keys();
        while (keys.hasMoreElements()) {
            String name;
            name = (String)keys.nextElement();
            {
                rs = openStore(((Long)entries.get(name)).longValue(), false);
                closed = false;
                try {
                    totSize += rs.getSize();
                    closed = true;
                    rs.closeRecordStore();
                } finally {
                    if (!closed) rs.closeRecordStore();
                }
            }
        }
        return totSize;
    } catch (javax.microedition.rms.RecordStoreException e) {
        throw toIOException(e);
    }
}

// Directory operations
private long getRecordId(String name)
{
    // Names must start with "/"; a missing name gives -1, which every caller tests for.
    if (!name.startsWith("/")) throw new IllegalArgumentException("File name " + name + " is invalid");

    Long id;
    id = (Long)entries.get(name);
    if (id != null) return id.longValue();
    else return -1;
}

public final boolean exists(String name)
{
    return getRecordId(name) != -1;
}

public final boolean isDirectory(String name)
{
    if (!name.startsWith("/")) throw new IllegalArgumentException("File name " + name + " is invalid");

    // The added "/" keeps "/ab" from counting as inside "/a", so "/a" is a directory only when an
    // entry such as "/a/x" exists.
    if (!name.endsWith("/")) name += "/";
    Enumeration keys;
    keys = entries.keys();
    while (keys.hasMoreElements()) {
        if (((String)keys.nextElement()).startsWith(name)) {
            return true;
        }
    }
    return false;
}

public final String translatePath(String name)
{
    return null;
}

public final boolean delete(String name) throws IOException
{
    long id;
    id = getRecordId(name);
    // A missing name that is a directory prefix raises an error instead of returning false.
    if (id == -1) {
        if (isDirectory(name)) throw new IOException(name + " is a directory");
        return false;
    }
    // The name is dropped and the index saved before the store itself is deleted.
    entries.remove(name);
    saveIndex();
    deleteRecord(id);
    return true;

}

public final boolean deleteDirectory(String name) throws IOException
{
    boolean deleted;
    // Only a name that is not itself a file counts as a directory. Each entry under it goes
    // through delete, which saves the index each time, and the result is true when at least one
    // entry was deleted.
    if (exists(name)) throw new IOException(name + " is not a directory");

    if (!name.endsWith("/")) name += "/";
    Enumeration keys;
    keys = entries.keys();
    deleted = false;
    while (keys.hasMoreElements()) {
        String eName;
        eName = (String)keys.nextElement();
        if (eName.startsWith(name)) deleted |= delete(eName);
    }
    return deleted;

}

public final void list(String name, KeyCollection names) throws IOException
{
    Enumeration keys;
    int len;
    if (exists(name)) throw new IOException(name + " is not a directory");

    if (!name.endsWith("/")) name += "/";
    keys = entries.keys();
    len = name.length();
    while (keys.hasMoreElements()) {
        String eName;
        eName = (String)keys.nextElement();
        if (eName.startsWith(name)) {
            int slash;
            // A file directly inside gives its own name, and a deeper entry gives its first level
            // with a trailing slash: listing "/a" with "/a/x" and "/a/d/y" adds "x" and "d/", and
            // "d/" is added once per entry below d.
            slash = eName.indexOf('/', len);
            if (slash == -1) {
                slash = eName.length() - 1;
            }
            names.addKey(eName.substring(len, slash + 1));
        }
    }

}

public final void flush()
{
    // Only the in-memory index is cleared: stored data stays as it was, and afterwards every name
    // reads as absent.
    entries.clear();
}

public final InputStream openInput(String path) throws IOException
{
    long id;
    id = getRecordId(path);
    if (id == -1) throw new MissingFileException(path);
    return new BlobInputStream(this, id);
}

/** Open the named file for writing.  A file that does not exist yet is
    passed to the stream with the id -1; with append, the stream of an
    existing file starts with its contents. */
public final OutputStream openOutput(String path, boolean append) throws IOException
{
    long id;
    id = getRecordId(path);
    if (id == -1) {
        // A new file may not take a directory's name.
        if (isDirectory(path)) throw new IOException(path + " is a directory");

        return new RecordStoreOutputStream(this, path, -1);
    } else {
        RecordStoreOutputStream out = new RecordStoreOutputStream(this, path, id);
        // With append, the stored bytes are copied into the new stream first.
        if (append) out.write(loadRecord(id));
        return out;
    }
}

    private RecordStoreFileSystem() {
    }

    /*
        Scale the given image to the given size and return the resulting
        image.

        Shrinking averages the source pixels that each target pixel covers;
        enlarging is left to ScriptEngine.scaleRgb.  The last parameter is
        not used.
    */
    public static Image scaleImage(Image src, int newWidth, int newHeight, boolean quality)
    {
        int width, height;
        width = src.getWidth();
        height = src.getHeight();
        if (newWidth == width && newHeight == height) {
            // Equal sizes return the very same Image object.
            return src;			// Optimize identity scaling
        }

        int[] iSrc, iDst;
        iSrc = App.allocate(width * height);
        src.getRGB(iSrc, 0, width, 0, 0, width, height);
        iDst = App.allocate(newWidth * newHeight);
        // Enlarging either axis sends the whole job to scaleRgb, even when the other axis shrinks.
        if (newWidth > width || newHeight > height) {
            ScriptEngine.scaleRgb(iSrc, width, height, iDst, newWidth, newHeight);
        } else if (newWidth != 0 && newHeight != 0) {
            // Shrink by averaging the covered source pixels
            int n, dx, dy;
            n = 0;
            // Each step is the source distance per target pixel in 16.16 fixed point: width 100 to
            // 30 gives 6553600/30 = 218453, about 3.33, so target column 0 covers source columns 0
            // to 2 and column 1 covers 3 to 5. Each target pixel covers at least one source pixel.
            dx = (width << 16) / newWidth;
            dy = (height << 16) / newHeight;
            int ys, yenext;
            ys = 0;								// y start
            yenext = dy;						// y end next
            for (int y = 0; y < newHeight; ++y, ys = yenext, yenext += dy) {
                int s, e;
                // s and e are iSrc offsets of the first source row this target row covers and of
                // the row just past it.
                s = width * (ys >> 16);
                e = width * (yenext >> 16);
                int xs, xenext;
                xs = 0;						// x start
                xenext = dx;					// x end next
                for (int x = 0; x < newWidth; ++x, xs = xenext, xenext += dx) {
                    int xstart = xs >> 16;
                    int xend = xenext >> 16;
                    int prev = -1;			// Previous pixel
                    int count = 0;

                    // Determine average surrounding pixels
                    for (int i = s; i < e; i += width) {
                        for (int j = xstart; j < xend; ++j) {
                            int curr = iSrc[i + j];
                            if (count != 0) {
                                long pr, pg, pb, cr, cb;
                                // Keeps a running mean in which the new pixel weighs 1/(count+1)
                                // and the mean so far weighs count/(count+1), in 1/256 steps;
                                // count 2 gives w1 170, about two thirds.
                                long w1 = (count << 8) / (count + 1);
                                // Channels are blended two at a time, with spare bits left for the
                                // products: after this shift the 0xff00ff mask holds alpha and
                                // green, and without the shift it holds red and blue.
                                pr = (prev >> 8) & 0xff00ffL;
                                pg = prev & 0xff00ffL;
                                cr = (curr >> 8) & 0xff00ffL;
                                cb = curr & 0xff00ffL;
                                // (cr << 8) + w1*(pr - cr) equals cr*(256 - w1) + pr*w1 and leaves
                                // alpha and green in their own byte positions, while the red and
                                // blue result is shifted back down by 8.
                                pr = ((cr << 8) + w1 * (pr - cr)) & 0xff00ff00L;
                                pb = (((cb << 8) + w1 * (pg - cb)) >> 8) & 0xff00ffL;
                                curr = (int)(pr | pb);
                            }
                            prev = curr;
                            count++;
                        }
                    }
                    // The last running mean becomes the target pixel, and n walks iDst row by row.
                    iDst[n++] = prev;
                }
            }
        }
        return Image.createRGBImage(iDst, newWidth, newHeight, true);
    }


}
