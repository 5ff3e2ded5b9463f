/*
 * Checks start-up and restart of the MIDlet. After Harness.start the root is current,
 * STATS_SERVER_URL points at the harness server's /stats, and black text pixels are painted. After
 * destroyApp clears the root, startApp runs a replacement main.clme.
 */
package com.solvarex.mobin;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.Test;

class StartTest {
    /** J1: start reads the config, runs /main.clme, shows the root; destroy and a second start rebuild it. */
    @Test
    void startsShowsFirstPageAndRestarts() throws Exception {
        Main m = Harness.start();
        assertSame(m.getRoot(), Display.getDisplay(m).getCurrent());
        assertEquals(Harness.url("/stats"), Harness.eval("(property \"STATS_SERVER_URL\")"));
        assertTrue(Harness.count(Harness.screen(), 0x000000) > 10, "the page's text is painted");

        m.destroyApp(true);
        assertNull(m.getRoot());
        Harness.put("main.clme", "(show-frame (:text (:text \"Mine\")))");
        try {
            m.startApp();
            Harness.waitForRoot();
        } finally {
            // The replacement page is deleted whatever the outcome, so it does not stay in
            // Harness.FOLDER for later starts.
            new java.io.File(Harness.FOLDER, "main.clme").delete();
        }
        assertSame(m.getRoot(), Display.getDisplay(m).getCurrent());
        assertEquals("Mine", Harness.eval("(attribute (root) :text)"));
    }
}
