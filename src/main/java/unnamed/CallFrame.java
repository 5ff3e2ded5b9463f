package unnamed;

/**
 * The frame of a function or macro call: its parent is the scope the definition closes over, and
 * its owner is the environment of the call.
 */
public final class CallFrame extends StandardContext {
	/**
	 * The calling environment, kept apart from the lexical parent held by the context.
	 */
	protected Environment owner;

	/**
	 * The owner is kept apart from the parent passed to the context.
	 */
	protected CallFrame(Environment parent, Environment owner) {
		super(parent);
		this.owner = owner;
	}
}
