/*
 * Decodes UTF-8 bytes from an InputStream into chars, handling sequences of one, two or three
 * bytes. The reader passes itself to LineReader as its own source, so line reading pulls
 * characters through decodeUtf8Char. Four-byte sequences and malformed bytes raise IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an UTF-8 encoded input stream into characters.
 */

public final class Utf8InputReader extends LineReader
{
    private InputStream input;

    public Utf8InputReader(final InputStream input)
    {
        // The reader becomes its own character source as soon as the superclass is built.
        super(null, (byte) 0);
        super.source = this;
        this.input = input;
    }

    /**
     * Decodes a UTF-8 encoded character from the input stream.
     */

    private static int decodeUtf8Char(final InputStream input) throws IOException
    {
        final int code1;
        final int code2;
        final int code3;
        int value;

        if ((code1 = input.read()) == -1)
        {
            return -1;
        }

        if ((code1 & 0x80) == 0x00)
        {
            return code1;
        }
        else if ((code1 & 0xE0) == 0xC0)
        {
            // Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9. If the stream ends inside a
            // sequence, read returns -1, whose bits fail the continuation test, so an IOException
            // is thrown.
            if (((code2 = input.read()) & 0xC0) != 0x80)
            {
                throw new IOException("Invalid UTF-8 bytes: " + code1 + " " + code2);
            }

            value = (code1 & 0x1F) << 6;
            value |= ((code2 & 0x3F));

            return value;
        }
        else if ((code1 & 0xF0) == 0xE0)
        {
            code2 = input.read();
            code3 = input.read();

            if (((code2 & 0xC0) != 0x80) || ((code3 & 0xC0) != 0x80))
            {
                throw new IOException("Invalid UTF-8 bytes: " + code1 + " " + code2 + " " + code3);
            }

            value = (code1 & 0x0F) << 12;
            value |= ((code2 & 0x3F) << 6);
            value |= ((code3 & 0x3F));

            return value;
        }

        throw new IOException("Invalid UTF-8 bytes: " + code1);
    }

    public final boolean ready() throws IOException
    {
        return (this.input.available() > 0);
    }

    public final int read() throws IOException
    {
        return decodeUtf8Char(this.input);
    }

    public final int read(final char[] buf, int offs, final int len) throws IOException
    {
        int i;
        int c;

        for (i = 0; i < len; ++i)
        {
            if ((c = decodeUtf8Char(this.input)) == -1)
            {
                // Returns -1 only when no character was read before the end; otherwise returns the
                // partial count.
                return (i == 0) ? -1 : i;
            }
            buf[offs++] = (char) c;
        }

        return len;
    }

    public final void close() throws IOException
    {
        this.input.close();
    }
}
