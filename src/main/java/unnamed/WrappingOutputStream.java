/*
 * Forwards bytes to a wrapped stream, so subclasses can override write(int) to change each byte.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class WrappingOutputStream extends OutputStream {
  protected OutputStream out;

  protected WrappingOutputStream(final OutputStream out) {
    this.out = out;
  }

  public void write(final int b) throws IOException {
    out.write(b);
  }

  public void write(final byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  public void write(final byte[] b, final int o, final int l) throws IOException {
    // Array writes go byte by byte through write(int), so an override of that method sees every
    // byte.
    for (int i = 0; i < l; i++) write(b[o + i]);
  }

  public void flush() throws IOException {
    out.flush();
  }

  public void close() throws IOException {
    // A failed flush is ignored so that the wrapped stream still gets closed.
    try {
      flush();
    } catch (final java.io.IOException e) {
    }
    out.close();
  }
}
