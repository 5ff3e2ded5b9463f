package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font with a single-channel alpha.
 */
final class BitmapFont implements FontImpl {
    private int style;
    private int size;

    /**
     * Font metrics.
     */
    private int height;
    private int ascent;
    private int midline;
    private boolean xOffsets;

    /**
     * Image that contains font bitmap.
     */
    private Image atlas;

    /**
     * A table of contents for font glyphs.
     * <p>
     * The values represent glyphs in the following bit format (from the highest bits):
     *  8b - X offset relative to pen (version 2; before it, the high byte of bitmap offset X)
     *  8b - bitmap offset X
     *  16b - bitmap offset Y
     *  8b - bitmap width
     *  8b - bitmap height
     *  8b - Y offset relative to pen
     *  8b - Pen advance (character width)
     */
    private final long[] glyphs = new long[256];

    /**
     * A table of contents for non-Latin glyphs.
     */
    private final Hashtable extendedGlyphs = new Hashtable();

    /**
     * An index that maps text colors to images.
     */
    Hashtable colorCache;

    /**
     * Cached object to perform lookups.
     */
    private IntValue lookupKey = new IntValue(-1);

    /**
     * Loads a bitmap font.
     * <p>
     * Loader looks up resources from the font atlas descriptor stored in <tt>/fonts/&lt;name&gt;_&lt;style&gt;_&lt;size&gt;.fnt</tt>
     * as well as the main atlas image stored in <tt>/fonts/&lt;name&gt;_&lt;style&gt;_&lt;size&gt;.png</tt>.
     *
     * @param name font name
     * @param style bitmask that represents font style (1 for bold, 2 for italic)
     * @param size font size
     */
    BitmapFont(final String name, final int style, final int size) throws IOException {
        super();
        this.style = style;
        this.size = size;
        String filename = "/fonts/" + name;
        if ((style & 1) != 0) filename += "_bold";
        if ((style & 2) != 0) filename += "_italic";
        filename += "_" + size;
        loadMetrics(filename + ".fnt");
        atlas = ImageLoader.getImage(filename + ".png");
        if (atlas == null) {
            throw new IOException("Cannot load image " + filename + ".png");
        }
        colorCache = new Hashtable();
    }

    /**
     * Returns the font's max height.
     *
     * @return height (bounding box in pixels)
     */
    public final int getHeight() {
        return height;
    }

    /**
     * Returns the font's baseline (its ascent).
     *
     * @return ascent (in pixels)
     */
    public final int getBaseline() {
        return ascent;
    }

    /**
     * Returns the font's midline.
     * <p>
     * The midline is estimated from the Y offset of the <tt>x</tt> letter.
     *
     * @return midline (in pixels)
     */
    public final int getMidline() {
        return midline;
    }

    /**
     * Loads font metrics.
     *
     * @param filename metrics filename
     */
    private void loadMetrics(final String filename) throws IOException {
        final DataInputStream stream = new DataInputStream(ResourceLoader.openInput(filename));
        try {
            byte version;
            // Versions 0 to 2 are accepted. Version 0 has no Y offset or advance, and only version
            // 2 has an X offset.
            if ((version = stream.readByte()) < 0 || version > 2) { // get file format version
                throw new IOException("Unsupported font version (" + version + ")");
            }
            xOffsets = version >= 2;
            stream.readByte(); // reserved
            byte fstyle; // file-specified style
            byte fsize; // file-specified size
            if ((fstyle = stream.readByte()) != style) {
                Log.warn("Font style mismatch (" + fstyle + " != " + style + ")");
            }
            if ((fsize = stream.readByte()) != size) {
                Log.warn("Font size mismatch (" + fsize + " != " + size + ")");
            }
            height = stream.readShort();
            ascent = stream.readShort();
            char code;
            // The character table ends with a zero character.
            while ((code = stream.readChar()) != 0) { // read all characters specified in the file
                long glyph = 0;
                glyph |= (long) stream.readShort() << 48; // bitmap X
                glyph |= (long) stream.readShort() << 32; // bitmap Y
                glyph |= (long) stream.readByte() << 24; // bitmap width
                glyph |= (long) stream.readByte() << 16; // bitmap height
                if (version >= 1) {
                    // Masked: a negative offset (a glyph below the baseline) would spread its sign
                    // over every field above it; drawString reads it back as a signed byte.
                    glyph |= (long) (stream.readByte() & 0xFF) << 8; // Y offset
                    glyph |= stream.readByte(); // pen advance
                } else {
                    // Version 0: the Y offset is the ascent, and the advance equals the bitmap
                    // width.
                    glyph |= ascent << 8;
                    final byte advance = (byte) (glyph >> 24);
                    glyph |= advance;
                }
                if (version >= 2) {
                    glyph |= (long) stream.readByte() << 56; // X offset
                    stream.readByte(); // reserved
                }
                putGlyph(code, glyph);
            }
            // set missing characters to ? if possible
            for (char mc = ' '; mc < 256; mc++) {
                if (getGlyph(mc) == 0) {
                    putGlyph(mc, getGlyph('?'));
                }
            }
            final long xGlyph = getGlyph('x');
            // The midline is the ascent minus half the height of "x"; without an "x" it falls back to
            // three quarters of the ascent.
            midline = xGlyph != 0 ? ascent - ((byte) (xGlyph >> 8) / 2) : 3 * ascent / 4;
        } finally {
            stream.close();
        }
    }

    /**
     * Stores glyph metrics.
     *
     * @param character the character
     * @param glyph metrics
     */
    private void putGlyph(final int character, final long glyph) {
        if (character < 256) {
            glyphs[character] = glyph;
        } else {
            extendedGlyphs.put(new IntValue(character), new Long(glyph));
        }
    }

    /**
     * Looks up glyph metrics.
     *
     * @param character the character
     * @return metrics
     */
    private long getGlyph(final int character) {
        if (character < 256) {
            return glyphs[character];
        }
        // The key is reused to avoid allocation; this is not thread-safe.
        lookupKey.value = character;
        Long glyph;
        if ((glyph = (Long) extendedGlyphs.get(lookupKey)) == null) {
            // Unknown characters from 32 upward render as '?'.
            if (character >= 32) {
                return glyphs['?'];
            } else {
                return 0;
            }
        }
        return glyph.longValue();
    }

    /**
     * Retrieves the width of the specified character.
     *
     * @param character character
     * @return width in pixels
     */
    public final int charWidth(final char character) {
        final long glyph = getGlyph(character);
        return glyph != 0 ? (byte) glyph : 0;
    }

    /**
     * Calculates the string width.
     *
     * @param text text
     * @return width in pixels
     */
    public final int stringWidth(final String text) {
        int length = text.length();
        int width = 0;
        for (int i = 0; i < length; i++) {
            width += charWidth(text.charAt(i));
        }
        return width;
    }

    /**
     * Renders the given string at the given position; the anchor is not used.
     *
     * @param graphics graphics to paint on
     * @param text text to render
     * @param x x anchor
     * @param y y anchor
     * @param anchor anchor
     */
    public final void drawString(final Graphics graphics, final String text,
                                 int x, final int y, final int anchor) {
        final int length = text.length();
        final int rgb = graphics.getColor();

        // find a cached colorized alpha, or generate a new one
        lookupKey.value = rgb;
        Image rgbAtlas;
        // One tinted atlas is built and cached per colour; the alpha comes from the atlas blue
        // channel shifted into the alpha byte.
        if ((rgbAtlas = (Image) colorCache.get(lookupKey)) == null) {
            final int[] pixels = App.allocate(atlas.getWidth() * atlas.getHeight());
            atlas.getRGB(pixels, 0, atlas.getWidth(), 0, 0, atlas.getWidth(), atlas.getHeight());
            final int pLength = atlas.getWidth() * atlas.getHeight();
            final int constRgb = rgb & 0x00FFFFFF; // preserve only RGB
            for (int i = 0; i < pLength; i++) {
                pixels[i] = ((pixels[i] << 16) & 0xFF000000) | constRgb; // get alpha _from first_ channel
            }
            rgbAtlas = Image.createRGBImage(pixels, atlas.getWidth(), atlas.getHeight(), true);
            colorCache.put(new IntValue(rgb), rgbAtlas);
        }

        int dx = x;
        for (int i = 0; i < length; i++) {
            final long glyphCode = getGlyph(text.charAt(i));
            if (glyphCode != 0) {
                // A version 2 font keeps its X offset in the high byte of the X position, so its
                // atlas X must be below 256; older fonts use all 16 bits.
                final int bitmapX = xOffsets ? (int) (glyphCode >> 48) & 0xFF : (short) (glyphCode >> 48);
                final int bitmapY = (short) (glyphCode >> 32);
                final byte bmpW = (byte) (glyphCode >> 24);
                final byte bmpH = (byte) (glyphCode >> 16);
                final byte bearingX = xOffsets ? (byte) (glyphCode >> 56) : 0;
                final byte bearingY = (byte) (glyphCode >> 8);
                final byte advance = (byte) glyphCode;

                graphics.drawRegion(rgbAtlas, bitmapX, bitmapY, bmpW, bmpH, 0,
                        dx + bearingX, y + ascent - bearingY, 0);
                dx += advance;
            }
        }
    }
}
