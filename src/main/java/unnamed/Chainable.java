package unnamed;

public interface Chainable extends Datum
{
	/**
	 * Count as reported by the implementation.
	 */
	int getCount();
	Chainable getNext();
}
