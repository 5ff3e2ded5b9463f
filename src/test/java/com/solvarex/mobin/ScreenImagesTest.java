package com.solvarex.mobin;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ScreenImagesTest {
    private static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, YELLOW = 0xffff00, WHITE = 0xffffff;

    /**
     * J15: PNG through the platform, GIF and JPEG through the project's decoders, a strip's frame by
     * sequence and by focus, a nine-patch border through style, the image cache, system and bitmap fonts.
     */
    @Test
    void imagesBordersAndFontsArePainted() throws Exception {
        Harness.start();
        image("p.png", "png", 20, 20, RED, RED);
        image("g.gif", "gif", 20, 20, GREEN, BLUE);
        image("j.jpg", "jpg", 20, 20, BLUE, YELLOW);
        BufferedImage strip = new BufferedImage(10, 30, BufferedImage.TYPE_INT_RGB);
        // Three 10-px frames stacked down the strip: rows 0-9 red, 10-19 green, 20-29 blue.
        for (int y = 0; y < 30; y++) for (int x = 0; x < 10; x++) strip.setRGB(x, y, new int[] {RED, GREEN, BLUE}[y / 10]);
        write("strip.png", "png", strip);
        BufferedImage border = new BufferedImage(9, 9, BufferedImage.TYPE_INT_RGB);
        // A black 9x9 image with a yellow 3x3 centre. With 3-px insets, the edges and corners stay
        // black and the centre stretches yellow.
        for (int y = 3; y < 6; y++) for (int x = 3; x < 6; x++) border.setRGB(x, y, YELLOW);
        write("border.png", "png", border);
        // A bitmap font "tiny" of size 12 in BitmapFont's format (version 1): 'A', 'B' and '?' as
        // full 8x10 boxes, 9 px apart, '?' past x = 256 of the atlas, and '_' 8x2 starting 1 px
        // below the baseline; white in the atlas is opaque, black transparent.
        image("fonts/tiny_12.png", "png", 300, 10, 0, WHITE);
        ByteArrayOutputStream fnt = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(fnt);
        d.write(new byte[] {1, 0, 0, 12});
        d.writeShort(12); // height
        d.writeShort(10); // ascent
        for (int i = 0; i < 3; i++) {
            d.writeChar("AB?".charAt(i));
            // The glyphs sit at x = 160, 220 and 280, so '?' lies past 256.
            d.writeShort(160 + 60 * i); d.writeShort(0); // atlas x, y
            d.write(new byte[] {8, 10, 10, 9}); // width, height, y offset, advance
        }
        d.writeChar('_');
        d.writeShort(240); d.writeShort(0);
        d.write(new byte[] {8, 2, -1, 9});
        d.writeChar(0);
        Harness.write(new File(Harness.FOLDER, "fonts/tiny_12.fnt"), fnt.toByteArray());
        Harness.put("img.clme", "(show-frame (:vbox (:style (:style (:background \"#ffffff\")))"
                + " (:hbox () (:img (:name \"p\" :src \"/p.png\")) (:img (:src \"/g.gif\")) (:img (:src \"/j.jpg\"))"
                + " (:img (:src \"/strip.png\" :frames 3 :sequence \"2,1,0\"))"
                + " (:img (:src \"/strip.png\" :frames 3 :onfire \"\")))"
                + " (:vbox (:style (:style (:border \"/border.png\" :border-insets \"3\"))) (:space (:w 60 :h 30)))"
                + " (:text (:text \"AxB_\" :font (:font (:face \"tiny\" :size 12 :color \"#ff0000\"))))))");
        Harness.eval("(open \"/img.clme\")");
        Thread.sleep(300);
        BufferedImage s = Harness.screen();
        assertColor(RED, s, 5, 5, "PNG");
        assertColor(GREEN, s, 22, 5, "GIF left");
        // The images are 20 px wide side by side: PNG 0-19, GIF 20-39, JPEG 40-59, then the two
        // 10-px strips at 60 and 70.
        assertColor(BLUE, s, 37, 15, "GIF right");
        assertColor(BLUE, s, 42, 5, "JPEG left");
        assertColor(YELLOW, s, 57, 15, "JPEG right");
        assertColor(BLUE, s, 65, 5, "frame 0 of the sequence is the strip's third");
        assertColor(GREEN, s, 75, 5, "frame 1 of a focused strip");
        // The bordered box starts under the 20-px row of images and is 66 x 36: the 60x30 space
        // plus 3 px on each side.
        assertColor(0, s, 1, 21, "border edge");
        assertColor(0, s, 64, 54, "border corner at the far end");
        assertColor(YELLOW, s, 35, 37, "border centre");
        // Advances of 9 put A at 0, x at 9 and B at 18. x has no glyph of its own, yet it paints
        // like '?'.
        for (int x : new int[] {1, 10, 19}) assertColor(RED, s, x, 57 + 5, "glyph at " + x);
        assertColor(WHITE, s, 8, 62, "glyph gap");
        // '_' starts at 27 with a y offset of -1, so its two rows lie below the baseline at ascent
        // 10.
        assertColor(RED, s, 30, 57 + 11, "a glyph below the baseline");
        assertColor(WHITE, s, 30, 57 + 9, "above it");
        // 66*36 - 60*30 = 576 black pixels. The images above the box contain no black.
        assertEquals(66 * 36 - 60 * 30, Harness.count(s.getSubimage(0, 0, 66, 57), 0), "black is the 3-px border around the 60x30 space");
        Object large = Harness.eval("(attribute (:font (:face \"system\" :size \"large\")) :height)");
        Object small = Harness.eval("(attribute (:font (:face \"system\" :size \"small\")) :height)");
        assertTrue(((Number) large).intValue() > ((Number) small).intValue(), large + " > " + small);

        image("p.png", "png", 20, 20, GREEN, GREEN);
        Harness.eval("(setf (attribute (find-pane \"p\") :src) \"/p.png\")");
        Thread.sleep(300);
        // Setting the same src reuses the cached red image, even though the file is now green.
        assertColor(RED, Harness.screen(), 5, 5, "the cached PNG");
        Harness.eval("(open \"/img.clme\")");
        Thread.sleep(300);
        assertColor(GREEN, Harness.screen(), 5, 5, "a new page empties the cache");

        // Shrunk to half its width, each pixel averages a white and a black column: grey.
        BufferedImage stripes = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 10; y++) for (int x = 0; x < 20; x++) stripes.setRGB(x, y, x % 2 == 0 ? WHITE : 0);
        write("stripes.png", "png", stripes);
        Harness.put("shrink.clme", "(show-frame (:img (:src \"/stripes.png\" :w 10 :h 10)))");
        Harness.eval("(open \"/shrink.clme\")");
        Thread.sleep(300);
        assertColor(0x808080, Harness.screen(), 5, 5, "white and black averaged");
    }

    /**
     * J15: a GIF one pixel wide, one whose code table fills with no clear code after it, a strip
     * frame by a sequence longer than the strip, and the broken placeholder in an item smaller than it.
     */
    @Test
    void gifEdgesAndFramesOfWheelItems() throws Exception {
        Harness.start();
        // With w = 1, w / 2 is 0, so every pixel takes the right-hand colour.
        image("one.gif", "gif", 1, 20, GREEN, GREEN);
        // 64 x 80 = 5120 pixel codes, more than the 4096 a code table can hold.
        Harness.write(new File(Harness.FOLDER, "full.gif"), fullTableGif(64, 80));
        BufferedImage strip = new BufferedImage(10, 30, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 30; y++) for (int x = 0; x < 10; x++) strip.setRGB(x, y, new int[] {RED, GREEN, BLUE}[y / 10]);
        write("strip3.png", "png", strip);
        String white = " (:style (:style (:background \"#ffffff\")) :width \"100%\" :height \"100%\")";
        BufferedImage s = shown("gifs", "(:hbox" + white + " (:img (:src \"/one.gif\")) (:img (:src \"/full.gif\")))");
        assertColor(GREEN, s, 0, 10, "a GIF one pixel wide");
        assertColor(GREEN, s, 40, 78, "the last rows of a GIF whose code table is full");
        s = shown("wheels", "(:vbox" + white + " (:wheel (:rotate nil :height 60) (:img (:src \"/strip3.png\" :frames 3 :sequence \"2,1,0,1\")))"
                + " (:wheel (:height 60) (:img (:src \"/nope.png\" :w 8 :h 8))))");
        // 100 blue pixels make one whole 10x10 frame, frame 2, the first entry of a sequence
        // longer than the strip's three frames.
        assertEquals(100, Harness.count(s.getSubimage(0, 0, 176, 50), BLUE), "the strip's frame 2, picked by the sequence, whole");
        assertColor(0xd02020, s, 30, 64, "the middle of the broken placeholder, in an item smaller than it");
    }

    /** Opens a page of the test's own showing the frame, and returns what it paints. */
    private static BufferedImage shown(String name, String frame) throws Exception {
        Harness.put(name + ".clme", "(show-frame " + frame + ")");
        Harness.eval("(open \"/" + name + ".clme\")");
        Thread.sleep(300);
        return Harness.screen();
    }

    /** A GIF of w x h green pixels, each its own code, with no clear code once the code table is full. */
    private static byte[] fullTableGif(int w, int h) throws Exception {
        ByteArrayOutputStream lzw = new ByteArrayOutputStream();
        // With a minimum code size of 2, codes 0-3 are colours, 4 is clear and 5 is end. New
        // entries start at 6, and codes start 3 bits wide.
        int acc = 0, bits = 0, avail = 6, len = 3;
        for (int i = -1; i <= w * h; i++) {
            // Codes are packed least significant bit first, flushing whole bytes.
            acc |= (i < 0 ? 4 : i < w * h ? 1 : 5) << bits; // clear, colour 1, end
            for (bits += len; bits >= 8; bits -= 8, acc >>>= 8) lzw.write(acc);
            // Each code after the first pixel adds one table entry. The width grows at powers of
            // two up to 12 bits. Once 4096 entries exist, nothing grows and no clear code is sent.
            if (i > 0 && i < w * h && avail < 4096 && ++avail == 1 << len && len < 12) len++;
        }
        // Flushes the last partial byte.
        lzw.write(acc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("GIF89a".getBytes("ISO-8859-1"));
        // Screen descriptor: 0x81 selects a 4-entry global colour table. Entry 1 is green, the
        // others black.
        out.write(new byte[] {(byte) w, (byte) (w >> 8), (byte) h, (byte) (h >> 8), (byte) 0x81, 0, 0, 0, 0, 0, 0, (byte) 255, 0, 0, 0, 0, 0, 0, 0});
        // Image descriptor at 0,0 with no local table, followed by the LZW minimum code size 2.
        out.write(new byte[] {0x2c, 0, 0, 0, 0, (byte) w, (byte) (w >> 8), (byte) h, (byte) (h >> 8), 0, 2});
        byte[] data = lzw.toByteArray();
        // Image data goes out in sub-blocks of at most 255 bytes, each preceded by its length.
        for (int i = 0; i < data.length; i += 255) {
            out.write(Math.min(255, data.length - i));
            out.write(data, i, Math.min(255, data.length - i));
        }
        // An empty sub-block ends the image data, and 0x3b ends the file.
        out.write(new byte[] {0, 0x3b});
        return out.toByteArray();
    }

    private static void assertColor(int rgb, BufferedImage s, int x, int y, String what) {
        int p = s.getRGB(x, y);
        // A tolerance below 40 per channel lets JPEG loss and scaling pass.
        for (int shift = 0; shift < 24; shift += 8)
            assertTrue(Math.abs((p >> shift & 255) - (rgb >> shift & 255)) < 40, what + ": " + Integer.toHexString(p));
    }

    /** An image of two halves, left and right. */
    private static void image(String name, String format, int w, int h, int left, int right) throws Exception {
        // The GIF writer needs an indexed image.
        BufferedImage im = new BufferedImage(w, h, format.equals("gif") ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) im.setRGB(x, y, x < w / 2 ? left : right);
        write(name, format, im);
    }

    private static void write(String name, String format, BufferedImage im) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer handles the format.
        assertTrue(ImageIO.write(im, format, out), format);
        Harness.write(new File(Harness.FOLDER, name), out.toByteArray());
    }
}
