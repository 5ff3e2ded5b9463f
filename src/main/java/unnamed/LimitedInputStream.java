/*
 * Caps how many bytes can be taken from a wrapped stream. A running count of bytes read or skipped
 * is checked against a fixed limit. Once the limit is reached, reads report end of stream and
 * skips return 0.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

final class LimitedInputStream extends DelegatingInputStream {

   private int count = 0;
   private int limit;

   public LimitedInputStream(final InputStream stream, final int limit) {
      super(stream);
      this.limit = limit;
   }

   public final int read() throws IOException {
      if (count >= limit) {
         return -1;
      }
      int ch = wrapped.read();
      if (ch != -1) {
         count++;
      }
      return ch;
   }

   public final int read(final byte[] buf, final int off, int len) throws IOException {
      if (count >= limit) {
         return -1;
      } else if (count + len > limit) {
         // Shrinks the request so it cannot cross the limit; with count 8, limit 10 and len 5, at
         // most 2 bytes are read.
         len = limit - count;
      }
      int rv = wrapped.read(buf, off, len);
      if (rv != -1) {
         count += rv;
      }
      return rv;
   }

   public final long skip(long n) throws IOException {
      if (count >= limit) {
         return 0;
      } else if (count + n > limit) {
         n = limit - count;
      }
      long rv = wrapped.skip(n);
      if (rv > 0) {
         count += rv;
      }
      return rv;
   }
} // class LimitedInputStream
