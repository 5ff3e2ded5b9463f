/*
 * Wraps a record's bytes, loaded in full when constructed, either from a given store or by id
 * alone, as an in-memory input stream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class BlobInputStream extends ByteArrayInputStream {
    public BlobInputStream(RecordStoreFileSystem store, long id) throws IOException {
        super(store.loadRecord(id));
    }

    public BlobInputStream(long id) throws IOException {
        super(RmsFileSystem.readStore(id));
    }
}
