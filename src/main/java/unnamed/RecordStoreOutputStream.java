package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Buffers all writes and writes them to the record store only on close.
 */
final class RecordStoreOutputStream extends ExposedByteArrayStream {
	private final RecordStoreFileSystem owner;
	private String key;
	private long recordId;

	public RecordStoreOutputStream(RecordStoreFileSystem owner, final String key, final long recordId) {
		super((byte) 0);
		this.owner = owner;
		this.key = key;
		this.recordId = recordId;
	}

	public final void close() {
		try {
			// -1 marks a key with no record yet; a new id is taken from owner.nextId.
			if (recordId == -1L) {
				// Create new record
				try {
					recordId = ++owner.nextId;
					try {
						final RecordStore store = owner.openStore(recordId, true);
						try {
							// Each record lives in its own store, so a new store must be empty and
							// its first record must get id 1.
							if (store.getNumRecords() != 0) {
								throw new IOException("Invalid record store");
							}
							final int actualId = store.addRecord(buf, 0, count);
							if (actualId != 1) {
								throw new IOException("Invalid record ID");
							}
						}
						finally {
							store.closeRecordStore();
						}
					}
					catch (RecordStoreException x) {
						throw RecordStoreFileSystem.toIOException(x);
					}
					// The index is updated only after the data is written, so it never points to
					// an unwritten record.
					owner.entries.put(key, new Long(recordId));
					owner.saveIndex();
				}
				catch (IOException x) {
					// On failure, the key is taken out of the index and the partly created record
					// is deleted before the error is rethrown.
					owner.entries.remove(key);
					owner.deleteRecord(recordId);
					throw x;
				}
			}
			else {
				// Replace old record
				try {
					owner.saveRecord(recordId, buf, count);
				}
				catch (IOException x) {
					// If a rewrite fails, the key is removed from the index and its record is
					// deleted, so the old content is lost.
					owner.entries.remove(key);
					owner.saveIndex();
					owner.deleteRecord(recordId);
					throw x;
				}
			}
		}
		catch (Throwable x) {
			throw rethrow(x);
		}
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
