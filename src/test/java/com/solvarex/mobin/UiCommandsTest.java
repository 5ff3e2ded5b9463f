/*
 * Runs the pane commands one by one on a page the test writes, comparing each result through
 * check. str prints the result and strips parentheses and quotes, so ("t1" "7") compares as t1 7.
 * The key checks post events to the note handler and poll cevs, because handlers run
 * asynchronously. A second test checks that a refused rename changes nothing.
 */
package com.solvarex.mobin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UiCommandsTest {
    /** J12: every pane command CommandHandler registers, on a page of the test's own. */
    @Test
    void paneCommands() throws Exception {
        Harness.start();
        // note conses its argument list onto cevs, newest first. Only t1 handles both fire and
        // keypress.
        Harness.put("cmd.clme", "(defvar cevs nil)\n(defun note (&rest a) (setf cevs (cons a cevs)))\n"
                + "(show-frame (:vbox (:name \"top\" :width \"100%\") (:text (:name \"t1\" :text \"one\" :onfire \"note\" :onkeypress \"note\"))\n"
                + " (:hbox (:name \"row\") (:text (:name \"t2\" :text \"two\" :onfire \"note\")) (:text (:name \"t3\" :text \"three\")))))");
        Harness.eval("(open \"/cmd.clme\")");
        check("one", "(attribute (find-pane \"t1\") :text)");
        check("null", "(find-pane \"nope\")");
        // The check expects "uno" from attribute called with nil as the key.
        check("uno", "(progn (setf (attribute \"t1\" :text) \"uno\") (attribute \"t1\" nil))");
        check("t1", "(attribute (focused-component \"top\") :name)");
        check("true", "(request-focus \"t2\")");
        check("t2", "(attribute (focused-component \"top\") :name)");
        // A hidden pane reads :visible as nil, which prints as null.
        check("null", "(progn (hide \"t3\") (attribute \"t3\" :visible))");
        check("true", "(progn (show \"t3\") (attribute \"t3\" :visible))");
        check("true", "(progn (withdraw \"t3\") (attribute \"t3\" :withdraw))");
        // Focus, parent and root are read by name: t2's root is top, its parent is row, and t3
        // sits at index 1.
        check("top row 1", "(list (attribute (root \"t2\") :name) (attribute (parent \"t2\") :name) (index \"t3\"))");
        check("t 0 t1", "(list (select \"top\" 0) (selected-index \"top\") (attribute (selected-child \"top\") :name))");
        check("-1 nil", "(progn (unselect \"top\") (list (selected-index \"top\") (selected-child \"top\")))");
        check("t4 t2 t3", "(progn (add-child \"row\" (:text (:name \"t4\")) 0) (mapcar (lambda (c) (attribute c :name)) (children \"row\")))");
        // setf of child 0 replaces t4 with t5, so t4 can no longer be found.
        check("t5 nil", "(progn (setf (child \"row\" 0) (:text (:name \"t5\"))) (list (attribute (child \"row\" 0) :name) (find-pane \"t4\")))");
        // Removing by name yields nil here. Removing index 0 with nil yields the removed t2, and
        // child without an index gives t3.
        check("nil t2 t3", "(list (remove-child \"row\" \"t5\") (attribute (remove-child \"row\" 0 nil) :name) (attribute (child \"row\") :name))");
        check("t nil nil t", "(list (progn (add-child \"row\" (:text (:name \"t6\" :onfire \"note\"))) (request-focus \"t6\"))"
                + " (remove-children \"row\") (children \"row\") (request-focus \"t1\"))");
        // The keypress must finish before fire is sent, because keys are dropped while a handler
        // runs, so each step polls up to 2 s.
        Harness.eval("(key-press \"7\")");
        for (int i = 0; i < 40 && !"t1 7".equals(str("cevs")); i++) Thread.sleep(50);
        Harness.eval("(fire)"); // keys are dropped while a handler runs
        for (int i = 0; i < 40 && !"t1 FIRE t1 7".equals(str("cevs")); i++) Thread.sleep(50);
        check("t1 FIRE t1 7", "cevs");
        // 176 is the full portrait width. In landscape the width is 220, and the finally block
        // restores portrait for later tests.
        check("176", "(progn (relayout) (repaint) (attribute \"top\" :width))");
        Harness.eval("(set-landscape t)");
        try {
            check("220", "(progn (relayout) (attribute \"top\" :width))");
        } finally {
            Harness.eval("(set-landscape nil)");
        }
        // With a deck as the root, unselect leaves the selected index at -1.
        check("sf -1", "(progn (show-frame (:deck (:name \"sf\") (:text (:onfire \"note\")))) (unselect \"sf\")"
                + " (list (attribute (root) :name) (selected-index \"sf\")))");
    }

    /** J12: a rename refused because another pane holds the name keeps the old name, and both panes stay findable. */
    @Test
    void refusedRenameKeepsBothPanes() throws Exception {
        Harness.start();
        Harness.put("ren.clme", "(show-frame (:vbox (:name \"rtop\") (:text (:name \"r1\" :text \"one\")) (:text (:name \"r2\" :text \"two\"))))");
        Harness.eval("(open \"/ren.clme\")");
        // ignore-errors returns nil only when its form signals, which shows the clashing rename
        // was refused.
        check("null", "(ignore-errors (setf (attribute \"r2\" :name) \"r1\"))");
        check("r2 two", "(list (attribute \"r2\" :name) (attribute (find-pane \"r2\") :text))");
        // A rename to a free name works, and r1 can still be found.
        check("r3 one", "(progn (setf (attribute \"r2\" :name) \"r3\") (list (attribute \"r3\" :name) (attribute (find-pane \"r1\") :text)))");
    }

    private static void check(String expected, String script) throws Exception {
        assertEquals(expected, str(script), script);
    }

    private static String str(String script) throws Exception {
        return String.valueOf(Harness.eval(script)).replaceAll("[()\"]", "");
    }
}
