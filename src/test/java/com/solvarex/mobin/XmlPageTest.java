/*
 * Checks what the :xml-ui, :xml and :cons external formats of load produce: components, element
 * lists and read forms. It writes files through the harness, sets script variables, then compares
 * eval results, flattened by str, with expected text.
 */
package com.solvarex.mobin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class XmlPageTest {
    /** J3: XML elements become components, $name attributes read script variables; load as :xml-ui, :xml and :cons. */
    @Test
    void xmlUiXmlAndConsLoads() throws Exception {
        Harness.start();
        Harness.put("p.xml", "<vbox name=\"xv\"><text name=\"xt\" text=\"$who\" onfire=\"$fn\"/>"
                + "<deck name=\"xd\" selected=\"1\"><text>c</text><text>d</text></deck></vbox>");
        Harness.put("s.xml", "<script>(setf seen (concatenate who \"!\"))</script>");
        Harness.put("d.xml", "<a x=\"1\"><b>t</b></a>");
        Harness.put("c.cons", "(aa 1)\n(bb \"two\")\n(cc (1 2))\n");
        // The variables are set before p.xml loads, so its $who and $fn attributes can read them.
        Harness.eval("(defvar who nil) (defvar fn nil) (defvar seen nil) (setf who \"W\") (setf fn \"my-fire\") (setf seen nil)");
        assertEquals("xv", Harness.eval("(attribute (load \"/p.xml\" :external-format :xml-ui) :name)"));
        // The deck has selected="1", so its selected child is the second text, d.
        assertEquals("W my-fire d", str("(list (attribute \"xt\" :text) (attribute \"xt\" :onfire) (attribute (selected-child \"xd\") :text))"));
        Harness.eval("(load \"/s.xml\" :external-format :xml-ui)");
        assertEquals("W!", Harness.eval("seen"), "a <script> element runs its text");
        assertEquals(":a :x 1 :b nil t", str("(load \"/d.xml\" :external-format :xml)"));
        assertEquals("aa bb cc 1 two 1 2", str("(append (load \"/c.cons\" :external-format :cons) (list aa bb cc))"));
    }

    private static String str(String script) throws Exception {
        // Drops parentheses and double quotes from the printed result, so (bb "two") compares as
        // bb two.
        return String.valueOf(Harness.eval(script)).replaceAll("[()\"]", "");
    }
}
