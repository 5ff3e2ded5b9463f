/*
 * Tests page navigation through the script interpreter that Harness drives: each test calls
 * Harness.start, stores pages with Harness.put, opens them by evaluating open with a path and
 * query string, and checks the result by reading attributes of the shown panes.
 */
package com.solvarex.mobin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import unnamed.LispException;

class PageTest {
    /** J2: open a .clme and an .xml page with query parameters, back and back*. */
    @Test
    void opensPagesAndGoesBack() throws Exception {
        Harness.start();
        // The query parameter who becomes a variable in a .clme page and is substituted as $who in
        // an .xml page.
        Harness.put("a.clme", "(show-frame (:text (:text (concatenate \"a \" who))))");
        Harness.put("b.xml", "<vbox><text text=\"$who\"/></vbox>");
        Harness.eval("(open \"/a.clme?who=x\")");
        assertEquals("a x", Harness.eval("(attribute (root) :text)"));
        Harness.eval("(open \"/b.xml?who=y\")");
        assertEquals("y", Harness.eval("(attribute (child (root) 0) :text)"));
        Harness.eval("(open \"/a.clme?who=z\")");
        // One step back returns to b.xml, so its text child shows y again.
        Harness.eval("(back)");
        assertEquals("y", Harness.eval("(attribute (child (root) 0) :text)"));
        // back* with t returns to the page shown after Harness.start, whose root text the test
        // expects to be Hello.
        Harness.eval("(back* t)");
        assertEquals("Hello", Harness.eval("(attribute (root) :text)"), "back to the first page");
    }

    @Test
    void pageWithoutRootAndUnknownTypeFail() throws Exception {
        Harness.start();
        Harness.put("noroot.clme", "(+ 1 2)");
        Harness.put("page.txt", "hello");
        // A .clme page that never calls show-frame leaves no UI root, so opening it throws.
        LispException e = assertThrows(LispException.class, () -> Harness.eval("(open \"/noroot.clme\")"));
        assertTrue(e.getMessage().contains("UI root has not been set"), e.getMessage());
        e = assertThrows(LispException.class, () -> Harness.eval("(open \"/page.txt\")"));
        assertTrue(e.getMessage().contains("Unsupported mime-type application/txt"), e.getMessage());
    }
}
