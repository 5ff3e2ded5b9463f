package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Output stream that saves its contents to a record
 * store when closed.
 * 
 */
public final class RecordOutputStream extends ExposedByteArrayStream {
  /**
   * Underlying file system.
   */
  private final RmsFileSystem store;

  /**
   * File name.
   */
  private String recordName;

  /**
   * Record store ID.
   */
  private long recordId;

  /**
   * Creates a new `RecordOutputStream`.
   * 
   * @param store backing store
   * @param recordName file name
   * @param recordId storage ID, or -1 to allocate a new one
   */
  public RecordOutputStream(RmsFileSystem store, String recordName, long recordId) {
    super((byte)0);
    this.store = store;
    this.recordName = recordName;
    this.recordId = recordId;
  }

  public final void close() throws IOException {
    // -1 marks a file with no record store yet.
    if (recordId == -1) {
      // allocate new storage record
      try {
        // The counter is advanced before the store is opened, so an id consumed by a failed
        // attempt is not reused.
        this.recordId = ++store.storeId;
        try {
          RecordStore records = RmsFileSystem.openStore(recordId, true);
          try {
            // A new store must be empty so that the name and contents receive record IDs 1 and 2.
            if (records.getNumRecords() != 0) {
              throw new IOException("Invalid record store");
            }
            // record 1 holds the name, record 2 the contents
            byte[] nameBytes = recordName.getBytes("UTF-8");
            if (records.addRecord(nameBytes, 0, nameBytes.length) != 1) {
              throw new IOException("Invalid record ID");
            }
            // Only the first count bytes of the buffer are stored.
            if (records.addRecord(buf, 0, count) != 2) {
              throw new IOException("Invalid record ID");
            }
          } finally {
            records.closeRecordStore();
          }
        } catch (RecordStoreException e) {
          throw RmsFileSystem.toIOException(e);
        }
        RmsFileSystem.entries.put(recordName, new Long(recordId));
        return;
      } catch (IOException e) {
        // Any failure, including the record ID checks, deletes the partial store before
        // rethrowing.
        RmsFileSystem.deleteStore(recordId);
        throw e;
      }
    }
    // update existing store
    try {
      try {
        RecordStore records = RmsFileSystem.openStore(recordId, false);
        try {
          // An existing store must hold exactly the name and contents records; only the contents
          // record is replaced.
          if (records.getNumRecords() != 2) {
            throw new IOException("Invalid record store");
          }
          records.setRecord(2, buf, 0, count);
        } finally {
          records.closeRecordStore();
        }
      } catch (RecordStoreException e) {
        throw RmsFileSystem.toIOException(e);
      }
    } catch (IOException e) {
      RmsFileSystem.entries.remove(recordName);
      // A failed update deletes the whole store, so the previous contents are lost too.
      RmsFileSystem.deleteStore(recordId);
      throw e;
    }
  }
}
