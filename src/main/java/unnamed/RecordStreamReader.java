package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A reader for record streams, which are similar to {@link TarInputStream tar streams}
 * except that they do not include any padding.
 */

public final class RecordStreamReader extends TarInputStream {

  /**
   * The total number of records (entries) in this stream.
   */
  private int total;

  /**
   * The number of remaining records in this stream.
   */
  private int remaining;

  /**
   * Creates a new input stream containing the given raw input.
   *
   * @param input the raw input
   * @exception IOException if an I/O error occurs when reading the stream header
   */

  public RecordStreamReader(InputStream input) throws IOException {
    // The header is one big-endian int giving the record count. wrapped becomes the
    // DataInputStream here, so the cast in readHeader holds.
    super(new DataInputStream(input));
    this.total = ((DataInputStream)wrapped).readInt();
    this.remaining = total;
  }

  protected final ArchiveEntry readHeader() throws IOException {
    // Once total records have been read, null marks the end and no further input is consumed.
    if (remaining > 0) {

      // Read the next record header

      RecordEntry entry;
      // Each record header is a modified-UTF-8 name followed by an int size; the body follows with
      // no padding.
      DataInputStream input = ((DataInputStream)wrapped);
      (entry = new RecordEntry(input.readUTF())).setSize(input.readInt());
      remaining--; // Update remaining records count
      return entry;
    }

    // We've reached the last record.

    return null;
  }

  /**
   * {@inheritDoc}
   *
   * <p>We ignore padding as this is not part of the record stream format.</p>
   */

  protected final void skipPadding(ArchiveEntry e) {
  }

}
