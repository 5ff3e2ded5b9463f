/*
 * Builds one pane of every type the TYPES table lists, both from page forms and through make-pane,
 * and reads back one attribute of each. style, font, scrollbar and script forms go at top level of
 * the page. Every other type goes inside vbox "in" under a centred frame. After relayout the test
 * checks several sizes and the deck's card. It then polls the screen for the green test image,
 * which shows that img, carousel and wheel images load and paint.
 */
package com.solvarex.mobin;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class UiComponentsTest {
    /** Every type ObjectTypes registers, each with one of its own attributes and its value as read back. */
    private static final String[][] TYPES = {
        {"style", ":padding \"2\"", ":padding", "2 2 2 2"}, {"font", ":face \"monospace\"", ":face", "monospace"},
        {"scrollbar", ":vbar \"st\"", ":vbar", "st"}, {"frame", ":align \"center\"", ":align", "center"},
        {"vbox", ":nowrap nil", ":nowrap", "null"}, {"hbox", ":height 20 :clip 3", ":clip", "3"},
        {"stack", ":group t", ":group", "true"}, {"deck", ":selected 1", ":selected", "1"},
        {"table", ":valign \"bottom\"", ":valign", "bottom"}, {"tr", ":href \"/x.clme\"", ":href", "/x.clme"},
        {"scroller", ":scrollbar \"sb\"", ":scrollbar", "sb"}, {"carousel", ":items 3", ":items", "3"},
        {"barrel", ":ratio \"50%\"", ":ratio", "50%"}, {"wheel", ":rotate nil", ":rotate", "null"},
        {"img", ":src \"/g.png\" :w 20 :h 20", ":w", "20"}, {"text", ":text \"Hello\" :color \"0x00ff00\"", ":text", "Hello"},
        {"ticker", ":text \"tick tock\"", ":text", "tick tock"}, {"video", ":play nil", ":play", "null"},
        {"audio", ":volume 40 :play nil", ":volume", "40"}, {"input", ":text \"abc\" :mode \"number\"", ":mode", "number"},
        {"space", ":w 10 :h 12", ":w", "10"}, {"vfill", ":w 4", ":w", "4"}, {"hfill", ":h 5", ":h", "5"},
        {"script", ":src \"/inc.clme\"", ":name", "sc"},
    };

    /** J11: each type built by its :<type> form and by make-pane, with its attributes, laid out and painted. */
    @Test
    void buildsLaysOutAndPaintsEveryType() throws Exception {
        Harness.start();
        BufferedImage green = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        // A 16×16 all-green image gives 256 green pixels per fully painted copy.
        for (int i = 0; i < 256; i++) green.setRGB(i % 16, i / 16, 0x00ff00);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(green, "png", png);
        Harness.write(new File(Harness.FOLDER, "g.png"), png.toByteArray());
        Harness.put("inc.clme", "(defvar from-src 7)");
        StringBuilder page = new StringBuilder("(defvar from-text 0)\n"), kids = new StringBuilder();
        for (String[] t : TYPES) {
            // Container types get children: stack, deck and barrel get two texts, carousel and
            // wheel get three images, table gets a tr, scroller gets one text, and script gets
            // inline source.
            String form = "(:" + t[0] + " (:name \"" + name(t[0]) + "\" " + t[1] + ")"
                    + (t[0].matches("stack|deck|barrel") ? " (:text (:text \"a\")) (:text (:text \"b\"))"
                    : t[0].matches("carousel|wheel") ? " (:img (:src \"/g.png\")) (:img (:src \"/g.png\")) (:img (:src \"/g.png\"))"
                    : t[0].equals("table") ? " (:tr (:name \"tr\" :href \"/x.clme\") (:text (:text \"c\")))"
                    : t[0].equals("scroller") ? " (:text (:text \"s\"))"
                    : t[0].equals("script") ? " \"(setf from-text 42)\"" : "") + ")\n";
            // frame and tr are not added on their own: the frame wraps the page and the tr sits
            // inside the table form.
            if (!t[0].matches("frame|tr")) (t[0].matches("style|font|scrollbar|script") ? page : kids).append(form);
        }
        Harness.put("all.clme", page + "(show-frame (:frame (:name \"frame\" :align \"center\") (:vbox (:name \"in\" :width \"100%\")\n" + kids + ")))");
        Harness.eval("(open \"/all.clme\")");
        // 42 comes from the script's inline text and 7 from inc.clme loaded through :src.
        assertEquals("42 7", str(Harness.eval("(list from-text from-src)")).replaceAll("[()]", ""), "script: inline and src");
        for (String[] t : TYPES) {
            assertEquals(t[3], str(Harness.eval("(attribute \"" + name(t[0]) + "\" " + t[2] + ")")), ":" + t[0]);
            // The make-pane copy is named m-<type>. For script the attribute read back is :name,
            // so "sc" becomes "m-script".
            assertEquals(t[3].replace("sc", "m-script"), str(Harness.eval("(attribute (make-pane (quote " + t[0] + ") :name \"m-" + t[0] + "\" "
                    + t[1] + ") " + t[2] + ")")), "make-pane " + t[0]);
        }
        assertNull(Harness.eval("(attribute (make-pane (quote ticker)) :text)"), "a ticker made without text");
        assertEquals("0 15", str(Harness.eval("(let ((s (make-pane (quote scroller) :dy 15))) (list (attribute s :dx) (attribute s :dy)))")).replaceAll("[()]", ""),
                "a scroller given only dy starts there");
        Harness.eval("(relayout)");
        // The hbox and space heights follow their :height 20 and :h 12 attributes.
        assertEquals("176", str(Harness.eval("(attribute \"in\" :width)")), "100% of the screen");
        assertEquals("20", str(Harness.eval("(attribute \"hbox\" :height)")));
        assertEquals("12", str(Harness.eval("(attribute \"space\" :height)")));
        assertEquals("14", str(Harness.eval("(attribute \"ticker\" :height)")));
        // The deck was created with :selected 1, so it shows the second card, "b".
        assertEquals("b", str(Harness.eval("(attribute (selected-child \"deck\") :text)")), "the deck shows card 1");
        int painted = 0;
        // This polls up to 3 s until at least four images' worth of green pixels, 1024, are
        // painted.
        for (int i = 0; i < 60 && painted < 4 * 256; i++, Thread.sleep(50)) painted = Harness.count(Harness.screen(), 0x00ff00);
        assertTrue(painted >= 4 * 256, "the img, carousel and wheel images are painted (loaded in the background): " + painted);
    }

    private static String name(String type) {
        // style, scrollbar and script use the short names st, sb and sc; every other type is named
        // after itself.
        return type.equals("style") ? "st" : type.equals("scrollbar") ? "sb" : type.equals("script") ? "sc" : type;
    }

    private static String str(Object o) {
        // Attribute values compare by name, and anything else by its string form.
        return o instanceof unnamed.Attribute ? ((unnamed.Attribute) o).getName() : String.valueOf(o);
    }
}
