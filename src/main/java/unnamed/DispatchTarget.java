/*
 * Handles an event either by dispatching its value to the component at once or by queuing a
 * CommandRunnable to do so later.
 */
package unnamed;

final class DispatchTarget implements Handler {

    DispatchTarget(boolean immediate, Object value) {
        this.immediate = immediate;
        this.value = value;
    }

    public final void handle(
            final UiComponent component,
            final Object event)
    {
        // When not immediate, the handler returns before the dispatch runs.
        if (this.immediate) {
            UiComponent.dispatchEvent(this.value, component, event);
        }
        else {
            TaskQueue.submit(
                    new CommandRunnable(this, component, event));
        }
    }

    public final String toString() {
        return this.value.toString();
    }

    private final boolean immediate;
    final Object value;
}
