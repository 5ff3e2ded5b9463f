/*
 * Encodes each char as UTF-8 straight to the wrapped stream, one char at a time with no buffering.
 * It registers itself as LineWriter's output.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes characters as UTF-8 in one to three bytes.
 */
public final class Utf8Writer extends LineWriter
{
   private OutputStream stream;

   public Utf8Writer(OutputStream output)
   {
      super(null, (byte)0);
      super.out = this;
      this.stream = output;
   }

   public final void write(int c) throws IOException
   {
      // Only the low 16 bits count, so a surrogate pair becomes two three-byte sequences. Example:
      // 0xE9 gives the bytes C3 A9.
      c &= 0xFFFF;
      if (c < 0x80) {
         stream.write(c);
      } else if (c < 0x800) {
         stream.write(0xC0 | (c >> 6));
         stream.write(0x80 | (c & 0x3F));
      } else {
         stream.write(0xE0 | (c >> 12));
         stream.write(0x80 | ((c >> 6) & 0x3F));
         stream.write(0x80 | (c & 0x3F));
      }
   }

   public final void write(char[] buffer, int offset, int length) throws IOException
   {
      for(int i = 0; i < length; i++)
         write(buffer[offset++]);
   }

   public final void write(String buffer, int offset, int length) throws IOException
   {
      for(int i = 0; i < length; i++)
         write(buffer.charAt(offset++));
   }

   public final void flush() throws IOException
   {
      stream.flush();
   }

   public final void close() throws IOException
   {
      stream.close();
   }
}
