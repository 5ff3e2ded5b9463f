package unnamed;

import java.io.ByteArrayInputStream;

/**
 * Reads the whole record into memory at construction time.
 */
public final class BlobInputStream extends ByteArrayInputStream {
    public BlobInputStream(RecordStoreFileSystem store, long offset) {
        super(store.loadRecord(offset));
    }

    public BlobInputStream(long offset) {
        super(RmsFileSystem.readStore(offset));
    }
}
