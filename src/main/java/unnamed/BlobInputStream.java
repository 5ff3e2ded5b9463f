package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Reads the whole record into memory at construction time.
 */
public final class BlobInputStream extends ByteArrayInputStream {
    public BlobInputStream(RecordStoreFileSystem store, long offset) throws IOException {
        super(store.loadRecord(offset));
    }

    public BlobInputStream(long offset) throws IOException {
        super(RmsFileSystem.readStore(offset));
    }
}
