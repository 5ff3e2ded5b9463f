/*
 * Exits the application when an alert's dismiss command fires; any other command is ignored.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Listens for dismiss events.
 *
 */
final class AlertDismissListener implements CommandListener {
  /* (non-Javadoc)
   * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
   */
  public final void commandAction(Command command, Displayable displayable) {
    // Compared by reference, so only the shared DISMISS_COMMAND instance triggers the exit.
    if (command == Alert.DISMISS_COMMAND) {
      App.exit();
    }
  }
}
