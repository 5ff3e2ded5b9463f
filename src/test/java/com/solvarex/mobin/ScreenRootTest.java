/*
 * Covers two behaviours of the root canvas: key input while the program is busy, and dimming after
 * a long idle time. The first test uses a page whose pane "a" sleeps in its onfire handler, and
 * reads the log list to see which keys took effect. It drives the idle clock through tick, which
 * holds App's thread lock the way a rendered frame would. The pixel counts come from
 * Harness.screen. The second test sets App's busy flag directly and watches for the waiter's blue
 * pixels to appear and then disappear.
 */
package com.solvarex.mobin;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import unnamed.App;

class ScreenRootTest {
    /**
     * The white full-screen vbox gives a known pixel baseline. "a" pushes start, sleeps 1200 ms,
     * then pushes end. Both panes push their name on focus, and because push adds to the front,
     * log reads newest first.
     */
    private static final String PAGE = "(defvar log nil) (show-frame (:vbox (:width \"100%\" :height \"100%\" :style (:style (:background \"#ffffff\")))"
            + " (:text (:name \"a\" :text \"Slow\" :onfire (lambda (c a) (push 'start log) (sleep 1200) (push 'end log))"
            + " :onfocus (lambda (c) (push c log))))"
            + " (:text (:name \"b\" :text \"Other\" :onfocus (lambda (c) (push c log))))))";

    /** J17: keys wait while a handler keeps the program busy; after 120 s without input the screen dims until a key wakes it. */
    @Test
    void busyIgnoresKeysAndIdleDimsTheScreen() throws Exception {
        Main m = Harness.start();
        Harness.put("root.clme", PAGE);
        Harness.eval("(open \"/root.clme\")");
        Thread.sleep(200);
        // FIRE starts the 1200 ms handler. The DOWN sent 600 ms later lands inside it, so only
        // "a"'s initial focus and start are logged.
        Harness.key(-5);
        Thread.sleep(600);
        Harness.key(-2);
        assertEquals("(start \"a\")", log(), "DOWN while busy is dropped");
        // At 1600 ms the handler has finished, so this DOWN moves focus to "b" after end is
        // logged.
        Thread.sleep(1000);
        Harness.key(-2);
        assertEquals("(\"b\" end start \"a\")", log(), "DOWN once idle again");

        BufferedImage page = Harness.screen();
        int white = Harness.count(page, 0xffffff);
        assertTrue(white > page.getWidth() * page.getHeight() / 2, "the page is white: " + white);
        // 119000 ms is one second short of the 120 s idle limit, so nothing changes. The next 1000
        // ms reaches exactly 120000 and dims the screen.
        tick(m, 119000);
        assertEquals(white, Harness.count(Harness.screen(), 0xffffff), "not yet idle for 120 s");
        tick(m, 1000);
        BufferedImage dim = Harness.screen();
        assertEquals(0, Harness.count(dim, 0xffffff));
        // A dimmed copy has no white left, and at least 90% of the former white pixels become
        // 0x7f7f7f; white * 9 / 10 uses integer division.
        assertTrue(Harness.count(dim, 0x7f7f7f) > white * 9 / 10, "a dimmed copy of the page");
        // UP only wakes the screen. The unchanged log shows that the key did not reach the page.
        Harness.key(-1);
        Thread.sleep(150);
        assertEquals(white, Harness.count(Harness.screen(), 0xffffff), "the page again");
        assertEquals("(\"b\" end start \"a\")", log(), "the waking key goes no further");
    }

    /** J17: while the program is busy, the root draws the bundled waiter after a short delay. */
    @Test
    void busyIndicatorShowsWhileBusy() throws Exception {
        Harness.start();
        Harness.put("root.clme", PAGE);
        Harness.eval("(open \"/root.clme\")");
        App.setBusy(true);
        try {
            assertEquals(0, Harness.count(Harness.screen(), 0x2060ff), "not at once");
            Thread.sleep(800);
            assertTrue(Harness.count(Harness.screen(), 0x2060ff) > 4, "the waiter's lit dot");
        } finally {
            App.setBusy(false);
        }
        // The 200 ms wait gives the root time to repaint without the waiter.
        Thread.sleep(200);
        assertEquals(0, Harness.count(Harness.screen(), 0x2060ff), "gone when idle");
    }

    private static String log() throws Exception {
        return String.valueOf(Harness.eval("log"));
    }

    /** Advances the root canvas's clock as the render thread does for a frame that took so long. */
    private static void tick(Main m, int ms) throws Exception {
        // The lock is released in finally even if tick throws; the 200 ms sleep that follows
        // leaves time for a repaint.
        App.setThreadLock(true);
        try {
            m.getRoot().tick(ms);
        } finally {
            App.setThreadLock(false);
        }
        Thread.sleep(200);
    }
}
