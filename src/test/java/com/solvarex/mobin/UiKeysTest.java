/*
 * Sends key codes through Harness and checks the handler events that a page's panes record in
 * kevs. Each h-<event> handler adds "event:name", and expect polls kevs, oldest first, until it
 * matches. The first test covers focus moves, keypress, soft keys, FIRE and href navigation. The
 * second covers UP in a wrapping box that has no focusable child.
 */
package com.solvarex.mobin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UiKeysTest {
    /** J13: keys pressed through the display reach the focused component, focus moves through containers, handlers run, href opens on FIRE. */
    @Test
    void keysFocusAndHandlers() throws Exception {
        Harness.start();
        Harness.put("other.clme", "(show-frame (:text (:name \"o\" :text \"other\")))");
        StringBuilder page = new StringBuilder("(defvar kevs nil)\n(setf kevs nil)\n(defun ev (e n) (setf kevs (cons (concatenate e \":\" n) kevs)))\n");
        String[] events = {"focus", "blur", "select", "unselect", "soft1", "soft2", "keypress", "click"};
        // One handler is defined per event name, and each records "event:name" through ev.
        for (String e : events) page.append("(defun h-").append(e).append(" (n &rest a) (ev \"").append(e).append("\" n))\n");
        page.append("(show-frame (:vbox (:name \"top\") (:text (:name \"k1\" :text \"one\" :onfocus \"h-focus\" :onblur \"h-blur\" :onkeypress \"h-keypress\"\n")
            .append(" :onselect \"h-select\" :onunselect \"h-unselect\" :onclick \"h-click\"))\n (:hbox (:name \"row\") (:text (:name \"k2\" :text \"two\" :onfocus \"h-focus\"")
            .append(" :onsoft1 \"h-soft1\" :onsoft2 \"h-soft2\" :onfire (lambda (n a) (ev a n))))\n (:text (:name \"k3\" :text \"three\" :href \"/other.clme\")))))");
        Harness.put("keys.clme", page.toString());
        Harness.eval("(open \"/keys.clme\")");
        // Opening the page focuses and selects k1.
        expect("focus:k1 select:k1");
        Harness.key(-2);
        // DOWN reaches k1's keypress handler first. Focus on k2 is then recorded before k1's blur
        // and unselect.
        expect("focus:k1 select:k1 keypress:k1 focus:k2 blur:k1 unselect:k1");
        assertEquals("k2", Harness.eval("(attribute (focused-component \"top\") :name)"));
        Harness.eval("(setf kevs nil)");
        Harness.key(-6);
        Harness.key(-7);
        Harness.key(-5);
        // -6 and -7 fire the soft handlers, and -5 is FIRE. k2's onfire lambda takes (n a) and
        // records the action first.
        expect("soft1:k2 soft2:k2 FIRE:k2");
        assertEquals("h-click", Harness.eval("(attribute \"k1\" :onclick)"), "onclick is kept (nothing dispatches pointer clicks)");
        // -4 moves focus from k2 to its neighbour k3 within the row.
        Harness.key(-4);
        assertEquals("k3", Harness.eval("(attribute (focused-component \"row\") :name)"));
        // FIRE on k3, which has no onfire handler, opens its href. The page then polls up to 2 s
        // for root "o".
        Harness.key(-5);
        for (int i = 0; i < 40 && !"o".equals(Harness.eval("(attribute (root) :name)")); i++) Thread.sleep(50);
        assertEquals("o", Harness.eval("(attribute (root) :name)"), "href opened on FIRE");
    }

    /** J13: with wrapping on and no child able to take focus, UP goes round the box and on to its keypress handler. */
    @Test
    void wrappingBoxWithoutFocusableChild() throws Exception {
        Harness.start();
        Harness.put("wrap.clme", "(defvar kevs nil)\n(setf kevs nil)\n(defun h-keypress (n &rest a) (setf kevs (cons (concatenate \"keypress:\" n) kevs)))\n"
                + "(show-frame (:vbox (:name \"w\" :nowrap nil :onkeypress \"h-keypress\") (:text (:text \"x\")) (:text (:text \"y\"))))");
        Harness.eval("(open \"/wrap.clme\")");
        // UP finds no focusable child, wraps, and ends at the box's own keypress handler.
        Harness.key(-1);
        expect("keypress:w");
    }

    /** Waits for the posted handlers, which run in order on the task thread. */
    private static void expect(String events) throws Exception {
        String got = null;
        // This polls up to 2 s. reverse puts events oldest first, and parentheses and quotes are
        // stripped before comparing.
        for (int i = 0; i < 40 && !events.equals(got); i++, Thread.sleep(50))
            got = String.valueOf(Harness.eval("(reverse kevs)")).replaceAll("[()\"]", "");
        assertEquals(events, got);
    }
}
