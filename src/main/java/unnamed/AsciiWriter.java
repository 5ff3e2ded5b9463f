/*
 * Encodes characters as one byte each onto a wrapped output stream, as a LineWriter that sends its
 * own output back through itself; flush and close pass straight to that stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes each character as a single byte, replacing characters above
 * 255 with '?'.
 *
 *
 */
public final class AsciiWriter extends LineWriter
{

   private OutputStream stream;

   public AsciiWriter(OutputStream output)
   {
      // Java forbids passing this to the superclass constructor, so null goes in here and out is
      // set on the next line.
      super(null, (byte)0);
      // LineWriter.newLine writes through out, so out is this writer.
      super.out = this;
      this.stream = output;
   }

   private final static void writeAscii(OutputStream os, int c) throws IOException
   {
      // Values 0 to 255 pass unchanged, so 233 is written as 233, while 256 or a negative value
      // fails the mask test and becomes '?'.
      os.write(c == (c & 255) ? c : '?');
   }

   public final void write(int c) throws IOException
   {
      writeAscii(stream, c);
   }

   public final void write(char[] buffer, int offset, int length) throws IOException
   {
      for(int i = 0; i < length; i++)
         writeAscii(stream, buffer[offset++]);
   }

   public final void write(String buffer, int offset, int length) throws IOException
   {
      for(int i = 0; i < length; i++)
         writeAscii(stream, buffer.charAt(offset++));
   }

   public final void flush() throws IOException
   {
      stream.flush();
   }

   public final void close() throws IOException
   {
      // Closing this writer also closes the wrapped stream.
      stream.close();
   }

}
