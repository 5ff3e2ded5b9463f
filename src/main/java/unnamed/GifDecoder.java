/*
 * Decodes the first image of a GIF held in a byte array into an RGB image with alpha. decodeBytes
 * fixes the array bounds, and decodeFrame then checks the signature and screen descriptor and
 * reads any global color table. It walks the blocks that follow: graphic control extensions set
 * the transparent index, and the first image descriptor sets the frame size, local table and
 * interlace flag before handing off to decodePixels. decodePixels runs LZW over sub-blocks that
 * readBlockSize and readBytes load into the shared buffer, and it writes rows through a run
 * tracker. All reads advance one cursor, and copy supplies a fresh instance.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A decoder that turns a GIF image into a JME image object.
 * 
 */
public final class GifDecoder extends ImageCodec {
    
    /**
     * Starts at -1, becomes 0 after the first image, and decodeFrame refuses any value of 0 or
     * more, so one instance yields a single image.
     */
    private int frameIndex = -1;
    
    /**
     * Holds the unsigned bytes of the latest read; the largest read is one sub-block of at most
     * 255 bytes.
     */
    private final int[] buffer = new int[280];
    /**
     * Set by a graphic control extension; -1 means no transparent color.
     */
    private int transparentIndex = -1;
    
    private int colorTableSize = 0;
    private boolean hasGlobalColorTable = false;
    private int[] globalColorTable = null;
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int localColorTableSize = 0;
    private boolean hasLocalColorTable = false;
    private boolean interlaced = false;
    
    private int[] localColorTable = null;
    
    
    /**
     * Bit-reader state shared across decodePixels: bytes left in the current sub-block, an end
     * flag, the read index into buffer, and an LSB-first bit accumulator with its bit count.
     */
    private int blockRemaining = 0;
    private boolean endOfData = false;
    private int blockIndex = 0;
    private long bitBuffer = 0;
    private int bitCount = 0;
    
    /**
     * Interlaced rows come in four passes: 0,8,16..., then 4,12..., then 2,6..., then 1,3,5...
     */
    private static final int[] INTERLACE_INCREMENT = {8, 8, 4, 2};
    private static final int[] INTERLACE_OFFSET = {0, 4, 2, 1};
    
    /**
     * Run tracker for the current row: its color, extra repeats, and starting column.
     */
    private int lastPixel = 0;
    private int repeatCount = 0;
    private int runStart = 0;

    private byte[] data = null;
    private int dataPosition = 0;
    /**
     * Exclusive end index (off + len), not a length.
     */
    private int dataLength = 0;

    public final Enumeration getMimeTypes() {
        Vector v = new Vector(1);
        v.addElement("image/gif");
        return v.elements();
    }

    public final Enumeration getExtensions() {
        Vector v = new Vector(1);
        v.addElement("gif");
        return v.elements();
    }

    public final ImageCodec copy() {
        return new GifDecoder();
    }

    public final Image decodeBytes(byte[] data, int off, int len) {
        // A cursor already moved by an earlier decode marks the instance as used.
        if (this.dataPosition != 0) {
            throw rethrow(new Exception("Decoder cannot be reused"));
        }
        this.data = data;
        this.dataPosition = off;
        this.dataLength = off + len;
        return this.decodeFrame(0);
    }

    private Image decodeFrame(int frameNumber)  {
        if (this.data == null) {
            throw rethrow(new Exception("Image data not initialized"));
        }
        if (this.frameIndex >= 0) {
            throw rethrow(new Exception("Invalid frame index"));
        }
        if (this.frameIndex < 0) {
            // Accepts the signatures GIF87a and GIF89a.
            boolean validMagic = this.readBytes(6) &&
                                 this.buffer[0] == 'G' &&
                                 this.buffer[1] == 'I' &&
                                 this.buffer[2] == 'F' && 
                                 this.buffer[3] == '8' && 
                                 (this.buffer[4] == '7' || this.buffer[4] == '9') &&
                                 this.buffer[5] == 'a';
            if (!validMagic) {
                throw rethrow(new Exception("Not a GIF image"));
            }
            boolean ok = true;
            // The logical screen descriptor is 7 bytes, and byte 4 holds the packed flags.
            if (this.readBytes(7)) {
                
                int flags = this.buffer[4];
                // 2 << n gives 2^(n+1) entries; low bits 7 give 256 and low bits 0 give 2.
                this.colorTableSize = 2 << (flags & 0x07);
                this.hasGlobalColorTable = hasFlag(flags, 0x80);
                this.globalColorTable = null;
                if (this.hasGlobalColorTable) {
                    ok = this.readColorTable(this.colorTableSize, true);
                }
            } else {
                ok = false;
            }
            if (!ok) {
                throw rethrow(new Exception("Image format error"));
            }
        }
        // 0x3b ends the stream, 0x21 starts an extension and 0x2c an image; any other byte is
        // passed over. Reaching 0x3b before an image falls through to the final throw.
        while (true) {
            if (!this.readBytes(1)) {
                throw rethrow(new Exception("Image decode error"));
            }
            int b = this.buffer[0];
            if (b == 0x3b) {
                break;
            }
            if (b == 0x21) {
                if (!this.readExtension()) {
                    throw rethrow(new Exception("Image decode error"));
                }
            } else if (b == 0x2c) {
                boolean ok = true;
                // The descriptor skips left and top (bytes 0-3); width and height are
                // little-endian, so bytes 0x40 0x01 give 320.
                if (!this.readBytes(9)) {
                    ok = false;
                } else {
                    int i = 4;
                    this.frameWidth = (this.buffer[i] & 0xff) | ((this.buffer[i+1] & 0xff) << 8);
                    i = 6;
                    this.frameHeight = (this.buffer[i] & 0xff) | ((this.buffer[i+1] & 0xff) << 8);
                    i = 8;
                    int flags = this.buffer[i] & 0xff;
                    this.hasLocalColorTable = hasFlag(flags, 0x80);
                    this.localColorTableSize = 2 << (flags & 0x07);
                    this.interlaced =hasFlag(flags, 0x40);
                    this.localColorTable = null;
                    if (this.hasLocalColorTable) {
                        ok = this.readColorTable(this.localColorTableSize, false);
                    }
                }
                if (!ok) {
                    throw rethrow(new Exception("Image decode error"));
                }
                Image img = this.decodePixels();
                // frameIndex goes from -1 to 0, so the first decoded image is returned.
                this.frameIndex++;
                if (this.frameIndex >= 0) {
                    if (img != null) {
                        return img;
                    }
                    throw rethrow(new Exception("Image decode error"));
                }
            } 
        }
        throw rethrow(new Exception("Image decode error"));
    }
    
    private Image decodePixels() {
        
        int width = this.frameWidth;
        int height = this.frameHeight;

        int codesize;
        int clearCode;
        int endingCode;
        int codeLength;
        int available;
        int code;
        int oldCode;          
        int inCode;
        int depth;
        int bits;
        int first;
        int pass;

        // Codes are at most 12 bits, so 4096 table entries suffice; pixelStack holds one decoded
        // string in reverse.
        int[] prefixes = new int[4096];
        int[] suffixes = new int[4096];
        int[] pixelStack = new int[8*1024];

        if (!this.readBytes(1)) {
            return null;
        }
        codesize= this.buffer[0];
        // Caps codesize so clearCode stays at or below 2048.
        if (codesize < 0 || codesize > 11) {
            return null;
        }

        // The product is checked in long so the array size cannot overflow int.
        if (width <= 0 || height <= 0 || (long) width * height > Integer.MAX_VALUE) {
            return null;
        }
        int[] pixels = new int[width * height];
        int[] colorTable = this.globalColorTable;
        // A local table overrides the global one for this frame.
        if (this.hasLocalColorTable) {
            colorTable = this.localColorTable;
        }
        if (colorTable == null) {
            return null;
        }
        // Writes 0 (fully transparent ARGB) into the chosen table itself.
        if (this.transparentIndex >= 0 && this.transparentIndex < colorTable.length) {
            colorTable[this.transparentIndex] = 0;
        }

        // With codesize 8, clear is 256, end is 257, codes start at 9 bits and the next free entry
        // is 258.
        clearCode = 1 << codesize;
        endingCode = clearCode + 1;
        codeLength = codesize + 1;
        available = clearCode + 2;
        oldCode = -1;
        inCode = -1;
        depth = 0;

        // Root codes stand for themselves.
        for (code = 0; code < clearCode; code++) {
            suffixes[code] = code;
        }

        bits = 0;
        first = -1;
        pass = 0;
        
        this.bitCount = 0;
        this.blockRemaining = 0;
        this.bitBuffer = 0;
        this.endOfData = false;
        // blockRemaining 0 forces a sub-block load before the first byte is used.
        this.blockIndex = -1;

        int iy = 0;
        for (int row = 0; row < height; row++) {
            int i = 0;
            // Pixels are popped from pixelStack; when it is empty one more code is decoded to
            // refill it.
            while (i < width) {                            
                if (depth == 0) {
                    bits = codeLength;
                    for (;;) {
                        // Enough bits are buffered, so the code is taken from the low end.
                        if (this.bitCount >= bits) {
                            inCode =(int)this.bitBuffer & ((1 << bits) - 1);
                            this.bitBuffer >>= bits;
                            this.bitCount -= bits;
                            break;
                        } else if (this.endOfData) {
                            inCode = -1;
                            break;
                        } else if (this.blockRemaining == 0) {
                            // Loads the next sub-block into buffer, with blockIndex pointing at
                            // its first byte.
                            this.blockRemaining = this.readBlockSize();
                            this.blockIndex = 0;
                            if (this.blockRemaining <= 0) {
                                this.endOfData = true;
                                // No more data: take the code from whatever bits are left
                                inCode =(int)this.bitBuffer & ((1 << bits) - 1);
                                this.bitBuffer >>= bits;
                                this.bitCount -= bits;
                                break;
                            }
                        }
                        // Appends the byte above the bits already held; with 3 bits held, the byte
                        // is shifted left by 3.
                        this.bitBuffer += (long)(this.buffer[this.blockIndex] << this.bitCount);
                        this.blockIndex++;
                        this.bitCount += 8;
                        this.blockRemaining--;
                    }
                    code = inCode;
                    if (code < 0) {
                        return toImage(pixels, width);
                    }
                    // A code past the next free entry, or the end code, stops decoding, and pixels
                    // not yet written stay 0.
                    if (code > available || code == endingCode) {
                        return toImage(pixels, width);
                    }
                    // A clear code resets the width and free entry, and the loop goes on to read
                    // another code.
                    if (code == clearCode) {
                        codeLength = codesize + 1;
                        available = clearCode + 2;
                        oldCode = -1;
                        continue;
                    }
                    // The first code after a clear is a root and is emitted as is.
                    if (oldCode == -1) {
                        pixelStack[depth++] = suffixes[code];
                        oldCode = code;
                        first = code;
                        continue;
                    }
                    inCode = code;
                    // A code equal to the next free entry is the previous string plus its own
                    // first index.
                    if (code == available) {
                        pixelStack[depth++] = first;
                        code = oldCode;
                    }
                    // Walks from leaf to root, pushing suffixes, so popping yields the string in
                    // order.
                    while (code > clearCode) {
                        pixelStack[depth++] = suffixes[code];
                        code = prefixes[code];
                    }
                    first = suffixes[code];
                    pixelStack[depth++] = first;
                    // A full table takes no new entry; the codes go on until a clear code
                    if (available < 4096) {
                        prefixes[available] = oldCode;
                        suffixes[available] = first;
                        available++;
                        // The width grows when the next free entry reaches 2^codeLength; at 9
                        // bits, entry 512 moves codes to 10 bits, up to 12.
                        if (available >= 1 << codeLength && available < 4096) {
                            codeLength++;
                        }
                    }
                    // inCode keeps the code as read, before the substitution above.
                    oldCode = inCode;
                } else {
                    depth--;
                    // An index outside the color table stops decoding.
                    if ((code = pixelStack[depth]) < 0 || code >= colorTable.length) {
                        return toImage(pixels, width);
                    }
                    // Equal colors are gathered into runs and written by fillRun when the color
                    // changes or the row ends. For A A B B across width 4, column 2 flushes two
                    // A's from column 0 and column 3 flushes two B's from column 2.
                    if (i == 0) {
                        this.repeatCount = 0;
                        this.lastPixel = colorTable[code];
                        this.runStart = 0;
                        // A one-pixel-wide row has no later column to flush it, so it is written
                        // directly.
                        if (i == width - 1) {
                            pixels[iy * width] = colorTable[code];
                        }
                    } else if (this.lastPixel != colorTable[code]) {
                        fillRun(pixels, width, this.runStart, iy, this.repeatCount + 1, this.lastPixel);
                        this.repeatCount = 0;
                        this.lastPixel = colorTable[code];
                        this.runStart = i;
                        // A new color in the last column is a one-pixel run and is written
                        // directly.
                        if (i == width - 1) {
                            pixels[i + iy * width] = colorTable[code];
                        }
                    } else {
                        this.repeatCount++;
                        if(i == width - 1) {
                            fillRun(pixels, width, this.runStart, iy, this.repeatCount + 1, this.lastPixel);
                        }
                    }
                    i++;
                }
            }
            // For height 10 the row order is 0,8,4,2,6,1,3,5,7,9; running past pass 3 ends the
            // image.
            if (this.interlaced) {
                iy += INTERLACE_INCREMENT[pass];
                while (iy >= height) {
                    pass++;
                    if(pass > 3) {
                        return toImage(pixels, width);
                    }
                    iy = INTERLACE_OFFSET[pass];
                }
            } else {
                iy++;
            }
        }
        return toImage(pixels, width);
    }   
    
    private boolean readColorTable(int size, boolean global) {
        int[] tmp = new int[size];
        for (int i = 0; i < size; i++) {
            if (!this.readBytes(3)) {
                return false;
            }
            // Packs the R, G and B bytes as opaque ARGB 0xffRRGGBB.
            tmp[i] = (this.buffer[0] << 16) | (this.buffer[1] << 8) | this.buffer[2] | 0xff000000;
        }
        if (global) {
            this.globalColorTable = tmp;
        } else {
            this.localColorTable = tmp;
        }
        return true;
    }
    
    /**
     * Reads the label byte, then skips the extension's sub-blocks.
     */
    private boolean readExtension() {
        if (!this.readBytes(1)) {
            return false;
        }
        switch (this.buffer[0]) {
            case 0xf9:
                // Graphic control extension: picks up the transparent color index
                if (this.readBlockSize() < 0) {
                    return true;
                }                   
                if ((this.buffer[0] & 0x1) != 0) {
                    this.transparentIndex = this.buffer[3];
                } else {
                    this.transparentIndex = -1;
                }
                break;
            default:
                break;
        }
        // Drains sub-blocks up to the zero-length terminator or the end of the data.
        while (this.readBlockSize() > 0) {
        }
        return true;
    }
    
    /**
     * Returns the sub-block size with its bytes loaded into buffer, 0 for the terminator, or -1
     * when the data runs out.
     */
    private int readBlockSize() {
        if (!this.readBytes(1)) {
            return -1;
        }
        int b = this.buffer[0];
        if (b != 0 && !this.readBytes(b)) {
            return -1;
        }
        return b;  
    }
    
    private static final boolean hasFlag(int x, int flag) {
        return (x & flag) == flag;
    }
    
    /**
     * Fails without moving the cursor when fewer than size bytes remain before dataLength.
     */
    private boolean readBytes(int size) {
        if (this.dataPosition + size > this.dataLength) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            this.buffer[i] = this.data[this.dataPosition + i] & 0xff;
        }
        this.dataPosition += size;
        return true;
    }
    
    /**
     * Writes length copies of color from column x in row y.
     */
    private static void fillRun(int[] pixels, int width, int x, int y, int length, int color) {
        for (int i=0; i < length; i++) {
            pixels[i + x + y * width] = color;
        }
    }
    
    /**
     * The height follows from the array length; passing true makes the alpha byte count.
     */
    private static Image toImage(int[] pixels, int width) {
        return Image.createRGBImage(pixels, width, pixels.length / width, true);
    }

    /**
     * The unchecked cast lets a checked exception escape without a throws clause. The return type
     * lets callers write throw rethrow(...) so the compiler sees the path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
