/*
 * Renders a bordered image at any size. The border strips are tiled, and so is the middle unless
 * fillCenter is set; tiles come in whole multiples of the original middle width or height, and the
 * four corners are copied as they are. paint first calls ensureSize, which may replace image with
 * a wider or taller copy built by drawTiled itself through PixelBuffer, so later draws need fewer
 * repeats. imageWidth and imageHeight keep the first image's size, so the tile unit stays fixed.
 * drawPiece lets the one tiling routine copy either Image to Graphics or PixelBuffer to
 * PixelBuffer, and the static helpers split, join, escape, pad and replace text and convert
 * colors.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A resizable image: the corners are drawn as they are, while the edges and,
    unless fillCenter is set, the center are repeated to fill the requested size.
    Also holds some string helpers.
*/
public final class NinePatchImage   {

    /**
     * ensureSize replaces this with a larger cached copy, and drawing reads the cached copy's
     * current size.
     */
    public Image image;
    Insets insets;
    /**
     * Only the constructor sets this: it is the size of the first image, or of the 1x1
     * placeholder, so it stays the width of one original tile even after image grows.
     */
    private int imageWidth;
    private int imageHeight;
    private boolean fillCenter;

    public NinePatchImage(Image image, Insets insets, boolean fillCenter) {
        // A null image becomes a 1x1 image, so the size reads below and every later draw have an
        // object to work on.
        this.image = image != null ? image : Image.createImage(1, 1);
        this.imageWidth = this.image.getWidth();
        this.imageHeight = this.image.getHeight();
        this.insets = insets;
        this.fillCenter = fillCenter;
    }
    /** Draws the source buffer as a ninepatch over the whole destination buffer. */
    public final void drawPatch(PixelBuffer src, PixelBuffer dst)
    {
        drawTiled(src, src.width, src.height, dst, dst.width, dst.height);
    }

    /**
     * Either src is an Image drawn into a Graphics, or it is a PixelBuffer copied into a
     * PixelBuffer; w and h are the destination size, and all pieces are placed relative to 0,0.
     */
    private void drawTiled(Object src, int srcWidth, int srcHeight, Object dst, int w, int h)
    {
        int left, right, top, bottom;
        left = insets.left;
        right = insets.right;
        top = insets.top;
        bottom = insets.bottom;

        // When the target is narrower than both side insets, the insets shrink in proportion and
        // still meet exactly: w 10, left 8, right 12 gives left 10*8/20 = 4 and right 6.
        if (w < left + right) {
            left = w * left / (left + right);
            right = w - left;
        }
        if (h < top + bottom) {
            top = h * top / (top + bottom);
            bottom = h - top;
        }
        int sw, sh, dw, dh, rw, rh, iw, ih, m, n;
        iw = imageWidth;
        ih = imageHeight;
        // sw and sh are the middle size of the source being drawn, possibly a grown cache, while
        // rw and rh are the middle size of the original image, the unit of repetition.
        sw = srcWidth - left - right;
        sh = srcHeight - top - bottom;
        dw = w - left - right;
        dh = h - top - bottom;
        rw = iw - left - right;
        rh = ih - top - bottom;
        // m is the largest whole number of original tiles that fits in the source middle, so no
        // piece ends mid-pattern: sw 25 with rw 10 gives m 20. When rw is 0 there is no middle, m
        // stays 0 and the strip is skipped.
        m = rw != 0? sw - sw % rw : 0;
        n = rh != 0? sh - sh % rh : 0;
        int dx, dy;
        if (m != 0) {
            int tileWidth;
            for (dx = 0; dx < dw; dx += tileWidth) {
                // m-wide pieces are drawn until the rest fits in the source middle, and the rest
                // goes in one piece: with sw 25, m 20 and dw 50 the pieces are 20, 20 and 10.
                tileWidth = (dw - dx <= sw) ? dw - dx : m;
                drawPiece(src, dst, left, 0, tileWidth, top, left + dx, 0);
                drawPiece(src, dst, left, srcHeight - bottom, tileWidth, bottom, left + dx, h - bottom);
            }
        }
        if (n != 0) {
            int tileHeight;
            for (dy = 0; dy < dh; dy += tileHeight) {
                tileHeight = (dh - dy <= sh) ? dh - dy : n;
                drawPiece(src, dst, 0, top, left, tileHeight, 0, top + dy);
                drawPiece(src, dst, srcWidth - right, top, right, tileHeight, w - right, top + dy);
            }
        }
        // The middle is tiled on both axes only when both repeat units exist.
        if (!fillCenter && m != 0 && n != 0) {
            int tileWidth, tileHeight;
            for (dy = 0; dy < dh; dy += tileHeight) {
                tileHeight = (dh - dy <= sh) ? dh - dy : n;
                for (dx = 0; dx < dw; dx += tileWidth) {
                    tileWidth = (dw - dx <= sw) ? dw - dx : m;
                    drawPiece(src, dst, left, top, tileWidth, tileHeight, left + dx, top + dy);
                }
            }
        }
        // The four corners are copied unscaled, from the source's outer corners to the
        // destination's outer corners.
        drawPiece(src, dst, 0, 0, left, top, 0, 0);
        drawPiece(src, dst, srcWidth - right, 0, right, top, w - right, 0);
        drawPiece(src, dst, 0, srcHeight - bottom, left, bottom, 0, h - bottom);
        drawPiece(src, dst, srcWidth - right, srcHeight - bottom, right, bottom, w - right, h - bottom);
    }

    /**
     * The source type decides the path: an Image source requires a Graphics destination, and
     * anything else is cast to PixelBuffer, so a mixed pair fails with ClassCastException.
     */
    private static void drawPiece(Object src, Object dst, int srcX, int srcY, int width, int height, int dstX, int dstY)
    {
        if (src instanceof Image)   {
            ((Graphics)dst).drawRegion((Image)src, srcX, srcY, width, height, 0, dstX, dstY, 0);
        } else  {
            ((PixelBuffer)dst).copyRegion((PixelBuffer)src, srcX, srcY, width, height, dstX, dstY, false);
        }
    }

    /**
     * Gives the widest middle a cached middle of length i can serve under ensureSize's rule, where
     * the whole-tile part counts eight times and the remainder counts once: i 25 with step 10
     * gives 5 + 8*20 = 165. A step of 0 gives 0.
     */
    private static int packIndex(int i, int step)
    {
        if (step == 0)  {
            return 0;
        }
        return i % step + 8 * (i - i % step);
    }

    /**
     * Picks a new cached middle length, about one eighth of the wanted length in whole tiles, so
     * that packIndex of the result reaches total: total 300 with chunkSize 10 gives span 80, both
     * terms 10*4 = 40, and packIndex(40, 10) = 320 >= 300.
     */
    private static int tileCount(int total, int chunkSize, int chunk)
    {
        if (chunkSize == 0)  {
            return 0;
        }
        int span = chunkSize << 3;
        return Math.min(total % chunkSize + chunkSize * ((total - total % chunkSize + span - 1) / span), chunkSize * ((total + span - 1) / span));
    }
    /** Ensure that this ninepatch image is at least the specified size. If not,
        build up the image by repeating the existing segments until the desired
        size is reached.
    */
    public final void ensureSize(int w, int h)
    {
        int left, right, top, bottom;
        left = insets.left;
        right = insets.right;
        top = insets.top;
        bottom = insets.bottom;
        int imgWidth, imgHeight, cacheWidth, cacheHeight;
        int centerWidth, centerHeight, cacheCenterWidth, cacheCenterHeight;
        int desiredCenterWidth, desiredCenterHeight;
        int maxCenterWidth, maxCenterHeight;
        imgWidth = imageWidth;
        imgHeight = imageHeight;
        cacheWidth = image.getWidth();
        cacheHeight = image.getHeight();
        centerWidth = imgWidth - left - right;
        centerHeight = imgHeight - top - bottom;
        cacheCenterWidth = cacheWidth - left - right;
        cacheCenterHeight = cacheHeight - top - bottom;
        desiredCenterWidth = w - left - right;
        desiredCenterHeight = h - top - bottom;
        // This is the largest total width the current cache serves without a rebuild, and a
        // zero-width middle cannot be tiled, so it accepts any width. With insets 4 and 4, tile 10
        // and cache middle 25 it is 4 + 165 + 4 = 173.
        maxCenterWidth = centerWidth != 0? left + packIndex(cacheCenterWidth, centerWidth) + right : Integer.MAX_VALUE;
        maxCenterHeight = centerHeight != 0? top + packIndex(cacheCenterHeight, centerHeight) + bottom : Integer.MAX_VALUE;
        if (w <= maxCenterWidth && h <= maxCenterHeight) {
            return;
        }
        // Only a dimension that falls short grows, and the other keeps the cache's current size.
        if (w > maxCenterWidth) {
            cacheWidth = left + tileCount(desiredCenterWidth, centerWidth, 8) + right;
        }
        if (h > maxCenterHeight) {
            cacheHeight = top + tileCount(desiredCenterHeight, centerHeight, 8) + bottom;
        }
        PixelBuffer src, dst;
        // The current cache is tiled into the bigger buffer; because it already holds whole tiles,
        // the pattern continues without a seam.
        src = PixelBuffer.fromImage(image);
        dst = new PixelBuffer(cacheWidth, cacheHeight);
        drawPatch(src, dst);
        // Image.createRGBImage reads the array as rows of exactly width pixels starting at index
        // 0, so a buffer with an offset or padded rows cannot be handed over.
        if (dst.pixelOffset != 0 || dst.scanlineLength != dst.width) throw new RuntimeException("Cannot create image");
        image = Image.createRGBImage(dst.pixels, dst.width, dst.height, true);
    }
    /** Draw a resizable ninepatch to the specified location in a Graphics. */
    public final void paint(Graphics g, int x, int y, int w, int h)
    {
        // The cache grows first, so drawTiled below reads its new size.
        ensureSize(w, h);
        // drawTiled draws at 0,0, and the translate in finally undoes the shift even when drawing
        // throws.
        g.translate(x, y);
        try {
            drawTiled(image, image.getWidth(), image.getHeight(), g, w, h);
        } finally {
            g.translate(-x, -y);
        }
    }
    private NinePatchImage() {
    }


/**
 * delim goes only between elements: {a, b, c} with "," gives "a,b,c", and an empty array gives an
 * empty string.
 */
public static String join(String[] ary, String delim)
{
    StringBuffer sb;
    int i;
    sb = new StringBuffer();
    for (i = 0; i < ary.length; ++i) {
        if (i != 0) sb.append(delim);
        sb.append(ary[i]);
    }
    return sb.toString();
}

/**
 * Each delimiter ends a field, and the text after the last one is always added. So "a,,b" gives a,
 * "" and b, a string without delim gives one element, and a trailing delim adds a final empty
 * string.
 */
public static String[] split(String str, char delim)
{
    Vector v;
    int idx;
    int last;
    int count;
    String[] result;
    v = new Vector();
    last = 0;
    while ((idx = str.indexOf(delim, last)) != -1) {
        v.addElement((Object)str.substring(last, idx));
        last = idx + 1;
    }
    v.addElement((Object)str.substring(last));
    result = new String[v.size()];
    for (count = 0; count < result.length; ++count) {
        result[count] = (String)v.elementAt(count);
    }
    return result;
}

/** Puts escapeChar before every escapeChar and every character found in specialChars. */
public static String escapeChars(String s, String specialChars, char escapeChar)
{
    StringBuffer result;
    int len;
    char ch;
    int idx;
    result = new StringBuffer(s);
    len = s.length();
    for (idx = 0; idx < len; ++idx) {
        ch = (char)result.charAt(idx);
        if (specialChars.indexOf(ch) != -1 || ch == escapeChar) {
            // The insert shifts the rest of the text right, so idx and len are both bumped to skip
            // the new character and still reach the end: "a.b" with special "." and escape '!'
            // becomes "a!.b".
            result.insert(idx, escapeChar);
            ++idx;
            ++len;
        }
    }
    return result.toString();
}

/** Reads "#RRGGBB" or any integer form Attribute.parseInt takes ("0xRRGGBB", decimal, -1). */
public static int parseColor(String s)
{
    if (s.startsWith("#")) {
        return Attribute.parseInt("0x" + s.substring(1));
    }
    return Attribute.parseInt(s);
}

public static String formatColor(int color)
{
    // The alpha byte is dropped and the hex is padded to six digits: 0xFF00FF00 gives "#00ff00".
    return "#" + padToSix(Integer.toHexString(color & 0xFFFFFF));
}

/** Adds s from start to end, without the trailing spaces, tabs and line breaks. */
public static void addLine(Vector lines, String s, int start, int end)
{
    char ch;
    // Only the end is trimmed, so a run that is all whitespace is added as an empty string.
    while (end > start && ((ch = s.charAt(end - 1)) == ' ' || ch == '\t' || ch == '\r' || ch == '\n')) {
        --end;
    }
    lines.addElement(s.substring(start, end));
}

public static String padToSix(String s)
{
    StringBuffer result;

    // Strings of six or more characters come back unchanged, and "fa" becomes "0000fa".
    if (s.length() >= 6) return s;
    result = new StringBuffer(s);
    while (result.length() < 6) {
        result.insert(0, '0');
    }
    return result.toString();
}

/**
 * Each search starts after the last replacement, so a newValue that contains oldValue is not
 * replaced again. An empty oldValue replaces nothing.
 */
public static String replaceAll(String s, String oldValue, String newValue)
{
    int idx;
    int from = 0;
    String prev;
    String after;

    // Example: s "aa", oldValue "a", newValue "ab" gives "abab", since each search resumes after
    // the inserted text.
    while (oldValue.length() > 0 && (idx = s.indexOf(oldValue, from)) != -1) {
        prev = s.substring(0, idx);
        after = s.substring(idx + oldValue.length());
        s = prev + newValue + after;
        from = idx + newValue.length();
    }
    return s;
}


}
