/*
 * Checks that editing an input pane goes through a TextBox, with the app started by Harness. The
 * page's onfire handler pushes a (name action text) list onto input-got. The helper open focuses
 * the pane, presses FIRE and waits for the TextBox to become current. The helper command then
 * triggers one of the box's commands and waits for the box to leave the screen. The test runs the
 * editor twice, once with Cancel and once with OK, so the final check can show that only OK
 * changed the text and fired the handler.
 */
package com.solvarex.mobin;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class ScreenInputTest {
    /** J16: FIRE on an input opens a TextBox; OK writes the value and fires onfire, Cancel keeps the old one. */
    @Test
    void inputEditsThroughTextBox() throws Exception {
        Main m = Harness.start();
        // The setf resets input-got to nil each time the page loads, so the later check sees only
        // pushes from this run.
        Harness.put("input.clme", "(defvar input-got nil) (setf input-got nil) (show-frame (:vbox () (:input (:name \"i\" :text \"old\" :title \"Name\" :ok \"Done\""
                + " :onfire (lambda (c a) (push (list c a (attribute (find-pane c) :text)) input-got))))))");
        Harness.eval("(open \"/input.clme\")");
        Display display = Display.getDisplay(m);

        TextBox box = open(display);
        assertEquals("Name", box.getTitle());
        assertEquals("old", box.getString());
        box.setString("new");
        // Cancel after setString must drop the edit: the display returns to the root and the pane
        // still reads "old".
        command(box, Command.CANCEL);
        assertSame(m.getRoot(), display.getCurrent());
        assertEquals("old", Harness.eval("(attribute (find-pane \"i\") :text)"));

        // The first box was dismissed, so a fresh one is opened for the OK path.
        box = open(display);
        box.setString("new");
        Command ok = command(box, Command.OK);
        assertEquals("Done", ok.getLabel());
        assertSame(m.getRoot(), display.getCurrent());
        assertEquals("new", Harness.eval("(attribute (find-pane \"i\") :text)"));
        // The onfire handler runs asynchronously, so this polls up to 40 times 50 ms, about 2 s,
        // until input-got is non-nil.
        for (int i = 0; i < 40 && Harness.eval("input-got") == null; i++) Thread.sleep(50);
        assertEquals("((\"i\" \"FIRE\" \"new\"))", String.valueOf(Harness.eval("input-got")), "onfire once, after OK only");
    }

    /** Presses FIRE on the focused input and waits for its TextBox. */
    private static TextBox open(Display display) throws Exception {
        // The input is focused first so that FIRE, key code -5 here as in the other tests, reaches
        // pane "i".
        Harness.eval("(request-focus (find-pane \"i\"))");
        Harness.key(-5);
        // This waits up to about 2 s; if no TextBox appears, the cast below throws and fails the
        // test.
        for (int i = 0; i < 40 && !(display.getCurrent() instanceof TextBox); i++) Thread.sleep(50);
        return (TextBox) display.getCurrent();
    }

    /** Invokes the box's command of the given type as the emulator does for a soft key. */
    private static Command command(Displayable d, int type) throws Exception {
        // Reflection with setAccessible is used here to read the Vector of the box's commands.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector<?>) m.invoke(d)) {
            if (((Command) c).getCommandType() == type) {
                // The command goes through the emulator's display access, the same commandAction
                // path a soft key press takes.
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, d);
                Thread.sleep(150);
                // A fixed 150 ms pause comes first, then a poll of up to 2 s until the box is no
                // longer shown.
                for (int i = 0; i < 40 && d.isShown(); i++) Thread.sleep(50);
                return (Command) c;
            }
        }
        throw new AssertionError("no command of type " + type);
    }
}
