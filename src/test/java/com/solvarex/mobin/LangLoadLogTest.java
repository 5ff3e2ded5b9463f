/*
 * pageLoadsScripts captures System.out while a page loads an author's script with :print, and
 * checks the missing-file cases. logWarningAndError adds a listener to Log by reflection on its
 * private fields, lowers the minimum level, and records what each log call delivers.
 * fatalAlertExitsOnDismiss calls Log.fatal, dismisses the resulting alert and relaunches the
 * MIDlet, so later tests still have one running.
 */
package com.solvarex.mobin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import unnamed.Log;
import unnamed.LogListener;

/** J10 load and J24 logging. */
class LangLoadLogTest {
    /** J10: a page loads a script of the author's with :print; a missing one is nil or an io-error. */
    @Test
    void pageLoadsScripts() throws Exception {
        Harness.start();
        // :print prints each form's value as it loads: the defun prints lib-sq, then (lib-sq 7)
        // prints 49.
        Harness.put("lib.clme", "(defun lib-sq (x) (* x x))\n(lib-sq 7)\n");
        Harness.put("load.clme", "(defvar loaded (list (load \"/lib.clme\" :print t) (lib-sq 3)"
                + " (load \"/missing.clme\" :if-does-not-exist nil)"
                + " (handler-case (load \"/missing.clme\") (io-error (c) (condition-message c)))))\n"
                + "(show-frame (:text (:text (concatenate \"\" loaded))))");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each print reach the buffer before the output is compared.
        System.setOut(new PrintStream(printed, true));
        try {
            Harness.eval("(open \"/load.clme\")");
        } finally {
            // Restores the real stdout even if the page fails to open.
            System.setOut(out);
        }
        // load returns its last form's value, 49. With :if-does-not-exist nil a missing file
        // yields nil; without it, an io-error is raised.
        assertEquals("(49 9 nil \"File /missing.clme not found\")", Harness.eval("(attribute (root) :text)"));
        assertEquals("\n lib-sq\n 49", printed.toString());
        Harness.eval("(back)");
    }

    /** J24: log-warning and log-error reach the listeners with their level, text and condition; they raise no alert. */
    @Test
    void logWarningAndError() throws Exception {
        Main m = Harness.start();
        Vector<String> got = new Vector<>();
        LogListener rec = new LogListener() {
            protected void write(int level, String msg, Throwable t) {
                got.addElement(level + " " + msg + " " + (t == null ? "-" : t.getClass().getSimpleName()));
            }
        };
        // minLevel and listeners are private, so they are reached through reflection.
        Field min = Log.class.getDeclaredField("minLevel");
        Field all = Log.class.getDeclaredField("listeners");
        min.setAccessible(true);
        all.setAccessible(true);
        ((Vector<Object>) all.get(null)).addElement(rec);
        // Lowering the level to Integer.MIN_VALUE lets every level through; the finally block sets
        // it to 5 and removes the listener.
        min.setInt(null, Integer.MIN_VALUE);
        try {
            assertNull(Harness.eval("(log-info \"i\") (log-debug \"d\")"
                    + " (log-warning \"w \" 1 (handler-case (error 'io-error \"disk\") (error (c) c)))"
                    + " (log-error \"e \" '(1))"));
        } finally {
            min.setInt(null, 5);
            ((Vector<Object>) all.get(null)).removeElement(rec);
        }
        // Only the warning (level 3) and the error (level 4) are recorded. Each message joins its
        // arguments, so "w " 1 and the condition's "disk" make "w 1disk", with the IOException
        // behind it.
        assertEquals("[3 w 1disk IOException, 4 e (1) -]", got.toString());
        Harness.eval("(log-error \"not shown\")");
        // A non-fatal log-error leaves the root as the current Displayable.
        assertSame(m.getRoot(), Display.getDisplay(m).getCurrent(), "only a fatal message shows an alert");
    }

    /**
     * J24: a fatal message (Main.destroyApp logs its teardown failures so) shows an error alert; dismissing it
     * exits the MIDlet; it is then started again as the emulator's launcher would.
     */
    @Test
    void fatalAlertExitsOnDismiss() throws Exception {
        Main m = Harness.start();
        try {
            Log.fatal(new IllegalStateException("broken teardown"));
            // Polls for up to 40 × 50 ms, about 2 s, because the alert is shown asynchronously.
            for (int i = 0; i < 40 && !(Display.getDisplay(m).getCurrent() instanceof Alert); i++) Thread.sleep(50);
            Alert alert = (Alert) Display.getDisplay(m).getCurrent();
            assertEquals("broken teardown", alert.getString());
            assertEquals(AlertType.ERROR, alert.getType());
            // Sends the alert's dismiss command, as pressing its soft key would.
            MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
            assertNull(m.getRoot(), "destroyed");
            assertNotSame(m, MIDletBridge.getCurrentMIDlet(), "the emulator took the MIDlet down");
        } finally {
            // Relaunches even when an assertion fails, so the tests that follow find a running
            // MIDlet.
            Harness.relaunch();
        }
        assertEquals("Hello", Harness.eval("(attribute (root) :text)"));
    }
}
