package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Delegates all operations to an underlying input stream.
 */

public class DelegatingInputStream extends InputStream {

  /**
   * The underlying stream.
   */
  public InputStream wrapped;

  /**
   * Creates a new delegating stream.
   *
   * @param wrapped underlying stream
   */

  public DelegatingInputStream(InputStream wrapped) {
    // wrapped is public and read on every call, so replacing it redirects all later operations.
    this.wrapped = wrapped;
  }

  public int available() throws IOException {
    return wrapped.available();
  }

  public int read() throws IOException {
    return wrapped.read();
  }

  public int read(byte [] buffer) throws IOException {
    // Routed through the three-argument read so a subclass overriding only that form also covers
    // this one.
    return read(buffer, 0, buffer.length);
  }

  public int read(byte [] buffer, int start, int count) throws IOException {
    return wrapped.read(buffer, start, count);
  }

  public long skip(long count) throws IOException {
    return wrapped.skip(count);
  }

  public void close() throws IOException {
    wrapped.close();
  }

}
