/*
 * Tests animations and the scrolling gadgets by capturing the screen through Harness and comparing
 * pictures pixel by pixel. images writes three solid 30x30 PNGs, and imgs makes panes that show
 * them. waitFor polls a script until it returns non-nil. settled waits until two captures 150 ms
 * apart are equal, and diff counts the pixels that differ. Every page is built from PAGE, so an
 * animation counts as unwrapped once the pane's parent is again the vbox named box.
 */
package com.solvarex.mobin;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ScreenAnimationTest {
    /**
     * The %s takes the page content; the vbox named box is the parent the tests expect after an
     * animation removes its wrapper.
     */
    private static final String PAGE = "(show-frame (:vbox (:name \"box\" :style (:style (:background \"#ffffff\"))) %s))";

    /** J14: set-animation and add-animation with every transition type run, unwrap and call back. */
    @Test
    void everyTransitionRunsAndUnwraps() throws Exception {
        Harness.start();
        images();
        // Callbacks push their type into done, the custom :next function pushes each value it gets
        // into pct, and a holds the latest animation.
        Harness.put("anim.clme", "(defvar done nil) (defvar pct nil) (defvar a nil)" + String.format(PAGE,
                "(:text (:name \"t\" :text \"Hello\" :width 100 :height 40))"
                + " (:carousel (:name \"c\" :items 3) " + imgs() + ")"));
        Harness.eval("(open \"/anim.clme\")");
        // Each entry is a transition type followed by its options.
        String[] kinds = {"slide :direction \"left\" :mode \"in\"", "bounce :direction \"up\" :mode \"out\"",
                "zoom :mode \"in\"", "bump :mode \"in\"", "fade :mode \"out\"", "flip :direction \"right\" :mode \"in\"",
                "custom :mode \"out\" :next (lambda (c p) (push p pct))"};
        for (String k : kinds) {
            // Shown again because an out-mode step before it leaves the pane hidden.
            Harness.eval("(show (find-pane \"t\"))");
            // The type is the text before the first space, e.g. "fade" from "fade :mode \"out\"",
            // and the rest of the entry becomes the options.
            String type = k.substring(0, k.indexOf(' '));
            Object anim = Harness.eval("(setf a (set-animation (find-pane \"t\") (:" + type + " (" + k.substring(type.length())
                    + " :duration 200 :callback (lambda (c) (push '" + type + " done))))))");
            assertTrue(anim.toString().startsWith("<" + type + " "), anim.toString());
            // While the animation runs, its own pane wraps the text pane and becomes its parent.
            assertEquals(Boolean.TRUE, Harness.eval("(string= (attribute (parent (find-pane \"t\")) :name) (attribute a :name))"), "wrapped");
            waitFor("(string= (attribute (parent (find-pane \"t\")) :name) \"box\")");
            // Out modes leave the pane invisible; custom is expected to leave it visible.
            boolean hides = k.contains("\"out\"") && !type.equals("custom");
            assertEquals(!hides, Harness.eval("(attribute (find-pane \"t\") :visible)") != null, type);
        }
        // The carousel's natural layout is the reference image for explode and contract.
        BufferedImage natural = settled();
        Harness.eval("(add-animation (find-pane \"c\") (:explode (:mode \"in\" :duration 200 :callback (lambda (c) (push 'explode done)))))");
        waitFor("(string= (attribute (parent (find-pane \"c\")) :name) \"box\")");
        // A 30x30 item out of place differs in 900 pixels; what the animation drew outside the box stays.
        assertTrue(diff(natural, settled()) < 100, "explode in ends in the carousel's own layout");
        // With a delay of 1000 ms, the 300 ms sleep samples the screen before contract moves
        // anything.
        Harness.eval("(add-animation (find-pane \"c\") (:contract (:mode \"out\" :delay 1000 :duration 200 :callback (lambda (c) (push 'contract done)))))");
        Thread.sleep(300);
        assertTrue(diff(natural, Harness.screen()) < 100, "contract out starts from it");
        waitFor("(string= (attribute (parent (find-pane \"c\")) :name) \"box\")");
        // Gives the last callback time to push its symbol.
        Thread.sleep(100);
        // push prepends, so the list reads from the last animation to finish back to the first.
        assertEquals("(contract explode custom flip fade bump zoom bounce slide)", Harness.eval("done").toString());
        Object p = Harness.eval("pct");
        // Since pct is pushed, starting with 0 and ending with 100 means the values passed to
        // :next went from 100 down to 0.
        assertTrue(p.toString().startsWith("(0 ") && p.toString().endsWith(" 100)"), "custom counts down: " + p);
    }

    /** J14: the render thread's ticks move scroller, carousel, barrel and wheel after a key, and the ticker by itself. */
    @Test
    void ticksDriveScrollingGadgets() throws Exception {
        Harness.start();
        images();
        // Four lines of text are taller than the 30-px scroller, so there is room to scroll.
        String six = "(:vbox () (:text (:text \"one\")) (:text (:text \"two\")) (:text (:text \"three\")) (:text (:text \"four\")))";
        Harness.put("scroll.clme", String.format(PAGE, "(:scroller (:name \"g\" :height 30) " + six + ")"));
        Harness.eval("(open \"/scroll.clme\")");
        Harness.eval("(request-focus (find-pane \"g\"))");
        BufferedImage before = settled();
        Harness.key(-2);
        // The key press scrolls the content by 15 px, read back from :dy.
        assertEquals(15, Harness.eval("(attribute (find-pane \"g\") :dy)"));
        BufferedImage after = settled();
        assertFalse(same(before, after));
        // The top 15 rows after the scroll must equal rows 15 to 29 before it, across the first 60
        // columns.
        for (int y = 0; y < 15; y++)
            for (int x = 0; x < 60; x++) assertEquals(before.getRGB(x, y + 15), after.getRGB(x, y), "moved up by 15 px");

        for (String type : new String[] {"carousel", "barrel", "wheel"}) {
            // Only the carousel takes :items 3.
            Harness.put(type + ".clme", String.format(PAGE, "(:" + type + " (:name \"g\" :height 60" + (type.equals("carousel") ? " :items 3" : "") + ") " + imgs() + ")"));
            Harness.eval("(open \"/" + type + ".clme\")");
            Harness.eval("(request-focus (find-pane \"g\"))");
            before = settled();
            Harness.key(-4);
            // Captured right after the key and before settling, so a difference from the settled
            // image shows the turn is animated and not instant.
            BufferedImage mid = Harness.screen();
            after = settled();
            assertEquals(1, ((Number) Harness.eval("(selected-index (find-pane \"g\"))")).intValue(), type);
            assertFalse(same(mid, after), type + " animates");
            assertFalse(same(before, after), type + " turned");
        }

        Harness.put("ticker.clme", String.format(PAGE, "(:ticker (:text \"Ticking along\"))"));
        Harness.eval("(open \"/ticker.clme\")");
        before = Harness.screen();
        // No key is sent here; the render thread's ticks alone must move the ticker within 600 ms.
        Thread.sleep(600);
        assertFalse(same(before, Harness.screen()), "the ticker scrolls");
    }

    /** J14: a transition of no duration completes at once; a grab keeps content in place inside a border whose top and bottom insets differ. */
    @Test
    void zeroDurationAndGrabInsideBorder() throws Exception {
        Harness.start();
        // A new TYPE_INT_RGB image is all black, so the border image is a plain black 9x9.
        BufferedImage border = new BufferedImage(9, 9, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(border, "png", png);
        Harness.write(new File(Harness.FOLDER, "black9.png"), png.toByteArray());
        Harness.put("grab.clme", "(defvar zdone nil)" + String.format(PAGE,
                "(:vbox (:name \"bx\" :style (:style (:border \"/black9.png\" :border-insets \"2 3 6 3\")))"
                + " (:text (:name \"in\" :text \"\" :width 60 :height 20 :style (:style (:background \"#ff0000\")))))"
                + " (:text (:name \"t\" :text \"Hello\"))"));
        Harness.eval("(open \"/grab.clme\")");
        Harness.eval("(set-animation (find-pane \"t\") (:zoom (:mode \"in\" :duration 0 :callback (lambda (c) (setf zdone t)))))");
        waitFor("zdone");
        BufferedImage natural = settled();
        // The 1000 ms delay means the 400 ms sleep sees the box grabbed but not yet faded; a diff
        // under 20 pixels shows the grab is drawn where the box was.
        Harness.eval("(add-animation (find-pane \"bx\") (:fade (:mode \"out\" :delay 1000 :duration 200)))");
        Thread.sleep(400);
        assertTrue(diff(natural, Harness.screen()) < 20, "the grabbed box is drawn as it was: " + diff(natural, Harness.screen()));
        // The 1000 ms delay plus 200 ms duration fits inside waitFor's roughly 2 s limit.
        waitFor("(string= (attribute (parent (find-pane \"bx\")) :name) \"box\")");
    }

    private static String imgs() {
        return "(:img (:src \"/r.png\" :onfire \"\")) (:img (:src \"/g.png\" :onfire \"\")) (:img (:src \"/b.png\" :onfire \"\"))";
    }

    /**
     * Writes r.png, g.png and b.png in red, green and blue; each file's letter is taken from "rgb"
     * at the colour's index.
     */
    private static void images() throws Exception {
        int[] rgb = {0xff0000, 0x00ff00, 0x0000ff};
        for (int i = 0; i < 3; i++) {
            BufferedImage im = new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 30; y++) for (int x = 0; x < 30; x++) im.setRGB(x, y, rgb[i]);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(im, "png", out);
            Harness.write(new File(Harness.FOLDER, "rgb".charAt(i) + ".png"), out.toByteArray());
        }
    }

    private static void waitFor(String script) throws Exception {
        // Up to 40 polls 50 ms apart, about 2 s; a nil result means the condition does not hold
        // yet.
        for (int i = 0; i < 40 && Harness.eval(script) == null; i++) Thread.sleep(50);
        assertNotNull(Harness.eval(script), script);
    }

    /** The screen once two paints 150 ms apart are equal. */
    private static BufferedImage settled() throws Exception {
        // Gives up after 20 comparisons, about 3 s.
        BufferedImage a = Harness.screen();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(150);
            BufferedImage b = Harness.screen();
            if (same(a, b)) return b;
            a = b;
        }
        // fail throws, so the return that follows is never reached.
        fail("the screen does not settle");
        return null;
    }

    private static boolean same(BufferedImage a, BufferedImage b) {
        return diff(a, b) == 0;
    }

    /**
     * Iterates over a's width and height and counts the positions where the two RGB values differ.
     */
    private static int diff(BufferedImage a, BufferedImage b) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                if (a.getRGB(x, y) != b.getRGB(x, y)) n++;
        return n;
    }
}
