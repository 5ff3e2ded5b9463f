package unnamed;

public final class BoundElement extends StandardContext {
	protected Environment owner;

	/**
	 * The owner is kept apart from the parent passed to the context.
	 */
	protected BoundElement(Environment parent, Environment owner) {
		super(parent);
		this.owner = owner;
	}
}
