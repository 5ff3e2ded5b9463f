/*
 * End-to-end tests of advert URLs through the Harness. ad() writes the advert server's reply for
 * an id, scripts load advert:, adtext: and adlink: URLs, and StatsTest checks the lines posted to
 * the statistics log.
 */
package com.solvarex.mobin;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import unnamed.LispException;

class AdvertTest {
    private static void ad(String id, String xml) throws Exception {
        // The reply for advert id id, with the given ads wrapped in one <ads> element.
        Harness.write(new File(Harness.SERVED, "ads/1-" + id + ".xml"), ("<ads>" + xml + "</ads>").getBytes("UTF-8"));
    }

    /** J23: an advert image, text and link answered by the advert server; the views and the click are logged. */
    @Test
    void showsAdvertsAndLogsViewsAndClicks() throws Exception {
        Harness.start();
        BufferedImage img = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
        // A solid 30×20 image, so 600 pixels of that color appear once it is painted.
        for (int x = 0; x < 30; x++) for (int y = 0; y < 20; y++) img.setRGB(x, y, 0x00C000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        Harness.write(new File(Harness.FOLDER, "adimg.png"), png.toByteArray());
        Harness.put("landing.clme", "\"landed\"");
        ad("banner", "<ad key=\"K1\"><media content-type=\"image/png\" src=\"file:///adimg.png\"/>"
                + "<media content-type=\"text/plain\" text=\"Buy &quot;now&quot;\"/><link url=\"file:///landing.clme\"/></ad>");
        Harness.put("adpage.clme", "(show-frame (:img (:src \"advert:///banner\")))");
        Harness.eval("(open \"/adpage.clme\")");
        // Polls for up to 100 × 50 ms, about 5 seconds, until all 600 pixels are on screen.
        for (int i = 0; i < 100 && Harness.count(Harness.screen(), 0x00C000) < 600; i++) Thread.sleep(50);
        assertEquals(600, Harness.count(Harness.screen(), 0x00C000), "the advert image is painted");
        // The &quot; entities in the XML come back as plain quote marks.
        assertEquals("Buy \"now\"", Harness.eval("(load \"adtext:///banner\")"));
        assertEquals("landed", Harness.eval("(load \"adlink:///banner\")"));
        Harness.eval("(back)");
        StatsTest.flush();
        // Two log lines with K1 mark the image and text views, and a separate line marks the
        // click.
        assertTrue(StatsTest.posted().matches("(?s).*\\|0\\|20\\|K1\\|1\n.*\\|0\\|20\\|K1\\|1\n.*"), "image and text views");
        assertTrue(StatsTest.posted().matches("(?s).*\\|0\\|21\\|K1\\|1\n.*"), "the click");
    }

    /** The advert index (#n) picks an ad and its key; log=0 logs nothing; a link is only known once its ad was fetched. */
    @Test
    void indexesLogSwitchAndUnknownAdverts() throws Exception {
        Harness.start();
        ad("7", "<ad key=\"K7\"><media content-type=\"text/plain\" text=\"seven\"/></ad>"
                + "<ad key=\"K8\"><media content-type=\"text/plain\" text=\"eight\"/><link url=\"file:///l8.clme\"/></ad>");
        Harness.put("l8.clme", "\"eight's page\"");
        // A link is known only after its ad has been fetched, so this throws.
        assertThrows(LispException.class, () -> Harness.eval("(load \"adlink:///7#2\")"), "not fetched yet");
        // log=0 fetches the first ad without logging it, so K7 never reaches the statistics.
        assertEquals("seven", Harness.eval("(load \"adtext:///7?log=0\")"));
        // #2 selects the second ad in the reply.
        assertEquals("eight", Harness.eval("(load \"adtext:///7#2\")"));
        assertEquals("eight's page", Harness.eval("(load \"adlink:///7#2\")"));
        // Each of these throws: an index past the ads, a link on an ad without one, advert: on a
        // text ad, and an unknown id.
        for (String bad : new String[] {"adtext:///7#3", "adlink:///7#1", "advert:///7", "adtext:///none"})
            assertThrows(LispException.class, () -> Harness.eval("(load \"" + bad + "\")"), bad);
        StatsTest.flush();
        String sent = StatsTest.posted();
        assertFalse(sent.contains("|K7|"), "log=0");
        assertTrue(sent.matches("(?s).*\\|20\\|K8\\|2\n.*\\|21\\|K8\\|2\n.*"), sent);
    }
}
