package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Signals a blocking thread when a command is triggered.
 *
 */
final class CommandWaiter implements CommandListener {
  /**
   * Value to update.
   */
  private final Boolean[] flags;

  /**
   * Creates a new `CommandWaiter`.
   * 
   * @param flags result holder
   */
  CommandWaiter(Boolean[] flags) {
    this.flags = flags;
  }

  /**
   * Stores whether an OK or CANCEL command was selected
   * and wakes the waiting thread.
   * 
   * @param command command selected
   * @param display current display
   */
  public final void commandAction(Command command, Displayable display) {
    // A null command counts as type 0, which matches neither OK nor CANCEL, so it is ignored.
    int type = command != null ? command.getCommandType() : 0;
    boolean ok = (type == Command.OK);
    if ((ok) || (type == Command.CANCEL)) {
      // Other command types neither set the flag nor wake the waiting thread. The waiter must
      // synchronize on the same array and check flags[0].
      synchronized(flags) {
        flags[0] = new Boolean(ok);
        flags.notify();
      }
    }
  }
}
