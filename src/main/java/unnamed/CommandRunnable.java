/*
 * Runs one queued command by passing the command's value, target and argument to
 * UiComponent.dispatchEvent. If the target is already detached, it only logs an info line instead.
 */
package unnamed;

final class CommandRunnable
  implements RunnableTask
{
  private final UiComponent target;
  private final Object argument;
  private final DispatchTarget command;

  CommandRunnable(DispatchTarget command, UiComponent target, Object argument)
  {
    this.command = command;
    this.target = target;
    this.argument = argument;
  }

  public final void run() {
    if ((this.target != null) && (this.target.isDetached())) {
      Log.info(new StringBuffer().append("Skipping command ").append(this.command.value).append(" (Component is disposed)").toString());
      return;
    }
    UiComponent.dispatchEvent(this.command.value, this.target, this.argument);
  }
}
