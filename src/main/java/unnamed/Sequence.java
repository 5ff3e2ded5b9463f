package unnamed;

/**
 * A datum that reports an element count and can copy itself.
 */
public interface Sequence extends Datum
{
	/**
	 * Count as reported by the implementation: the length of a list or a string.
	 */
	int getCount();
	/**
	 * Returns a new sequence that holds the same elements.
	 */
	Sequence copy();
}
