/*
 * Reads a tar archive entry by entry over a wrapped stream. getNextEntry discards whatever the
 * caller left of the current entry's data and its padding, then parses the next 512-byte header.
 * After that, read and skip are limited to the current entry's remaining bytes. An all-zero header
 * block ends the archive, and getNextEntry then returns null.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class TarInputStream extends DelegatingInputStream
{
    private ArchiveEntry currentEntry;
    /**
     * Unread data bytes of the current entry; 0 makes read return -1.
     */
    private long remaining;

    public TarInputStream(InputStream in)
    {
        super(in);
    }

    public final ArchiveEntry getNextEntry()
        throws IOException
    {
        if(currentEntry != null)
        {
            // Unread data must be drained so that the padding and the next header start where
            // expected.
            while(remaining > 0)
            {
                remaining -= skipBytes(wrapped, remaining);
            }
            
            skipPadding(currentEntry);
            currentEntry = null;
        }

        currentEntry = readHeader();

        if(currentEntry != null)
        {
            remaining = currentEntry.size;
        }

        return currentEntry;
    }

    public int available()
    {
        // Reports 1 while data remains, not the real count.
        return (remaining == 0) ? 0 : 1;
    }

    public int read()
        throws IOException
    {
        if(remaining == 0)
        {
            return -1;
        }

        int b = wrapped.read();

        if(b != -1)
        {
            --this.remaining;
        }

        return b;
    }

    public int read(byte[] buf, int offset, int length)
        throws IOException
    {
        if(remaining == 0)
        {
            return -1;
        }

        // Capping the length keeps a read from running into padding or the next header.
        int bytes = wrapped.read(buf, offset, (int)Math.min(remaining, length));

        if(bytes > 0)
        {
            remaining -= bytes;
        }

        return bytes;
    }

    public long skip(long bytes)
        throws IOException
    {
        long skipped = skipBytes(wrapped, (int)Math.min(remaining, bytes));
        remaining -= skipped;
        return skipped;
    }

    public void close()
        throws IOException
    {
        currentEntry = null;
        remaining = 0;
        wrapped.close();
    }

    protected ArchiveEntry readHeader()
        throws IOException
    {
        byte[] block = new byte[512];
        int offset = 0;

        // A read may return fewer bytes, so this loops until the block is full; a stream that ends
        // mid-header throws.
        while(offset < block.length)
        {
            int bytes = wrapped.read(block, offset, block.length - offset);
            
            if(bytes == -1)
            {
                throw new EOFException("End of archive");
            }

            offset += bytes;
        }

        if(isZeroBlock(block))
        {
            return null;
        }
        
        String name = new String(block, 0, 100, "ISO-8859-1");
        String szStr = new String(block, 124, 12, "ISO-8859-1");
        String mtimeStr = new String(block, 136, 12, "ISO-8859-1");

        ArchiveEntry e = new ArchiveEntry(name.trim());
        // The size is octal text, so "00000001750" is 1000.
        e.setSize(Integer.parseInt(szStr.trim(), 8));
        Long.parseLong(mtimeStr.trim(), 8);

        // Type flag '5' marks a directory.
        e.directory = (char)block[156] == '5';

        return e;
    }

    protected void skipPadding(ArchiveEntry e)
        throws IOException
    {
        // For size 1000, 1000 % 512 is 488, which gives 24 padding bytes; a size of 1024 needs
        // none.
        if(e.size > 0)
        {
            // data is padded up to the next 512-byte block boundary
            int remaining = (512 - ((int)e.size % 512)) % 512;

            while(remaining > 0)
            {
                remaining -= skipBytes(wrapped, remaining);
            }
        }        
    }

    /**
     * Discards bytes through the shared buffer in chunks of up to 4096 and returns the full count
     * when it returns normally.
     */
    private static long skipBytes(InputStream in, long bytes)
        throws IOException
    {
        long remaining = bytes;

	if(skipBuffer == null)
        {
	    skipBuffer = new byte[4096];
	}

        byte[] buf = skipBuffer;

	while(remaining > 0)
        {
	    int bytesRead = in.read(buf, 0, (int)Math.min(4096, remaining));

	    if(bytesRead < 0)
            {
		// A cut-off archive ends here: returning short would leave the callers' skip loops
		// spinning forever.
		throw new EOFException("End of archive");
	    }
	    
	    remaining -= bytesRead;
	}

	return bytes - remaining;
    }
    
    private static boolean isZeroBlock(byte[] buf)
    {
        for(int i = 0; i < buf.length; i++)
        {
            if(buf[i] != 0)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Static, so every instance shares it; it is allocated on the first skip.
     */
    private static byte[] skipBuffer;
}
