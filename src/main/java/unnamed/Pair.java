package unnamed;

/**
 * cons pair.
 */
public interface Pair extends Sequence {
	
	/**
	 * Return the head of the list.
	 * @return the head of the list (car).
	 */
	Datum getCar();
	
	/**
	 * Set the head of the list
	 * @param car head of the list
	 * @return the head of the list.
	 */
	Datum setCar(Datum car);

	/**
	 * Return the tail of the list.
	 * @return the tail of the list (cdr).
	 */
	Pair getCdr();
	
	/**
	 * Sets the tail of the list.
	 * @param cdr the tail of the list (cdr).
	 * @return the tail of the list.
	 */
	Pair setCdr(Pair cdr);

	/**
	 * Return the n last elements of the chain.
	 * @param len the number of elements.
	 * @return the new list
	 */
	Pair last(int len);
	
	/**
	 * Return the rest of the chain after its first len elements.
	 * @param len the number of elements to skip.
	 * @return the rest of the list
	 */
	Pair nthCdr(int len);

	/**
	 * Link the specified list to the end of this one, in place; the
	 * specified list is shared, not copied.
	 * @param chain the new tail
	 * @return this list, or chain when this list is nil
	 */
	Pair appendList(Pair chain);
	
	/**
	 * Return the first pair whose element matches item.
	 * @param item the element looked for
	 * @param key maps each element before the test, or null
	 * @param test compares item with each element, or null for equals
	 * @param env current environment
	 * @return the rest of the list from the match, or nil.
	 */
	Pair member(Datum item, Procedure key, Procedure test, Environment env);
	
	/**
	 * Put the specified element at the head of the chain.
	 * @param value the element to add
	 * @return the chain
	 */
	Pair addFirst(Datum value);
	
	/**
	 * Return a new chain containing the elements of this list in reversed order.
	 * @return the new chain
	 */
	Sequence reversedCopy();
	
	/**
	 * Reverse this chain in place, reusing its pairs.
	 * @return the reversed chain
	 */
	Sequence reverse();

	/**
	 * Removes, in place, up to count elements matching item between start and end.
	 */
	Sequence remove(Datum item, Procedure key, Procedure test, int start, int end, int count, Environment env);
	
	/**
	 * Returns the first element matching item between start and end, or nil.
	 */
	Datum find(Datum item, Procedure key, Procedure test, int start, int end, Environment env);
	
	/**
	 * Returns the index of the first element matching item between start and end, or nil.
	 */
	Datum position(Datum item, Procedure key, Procedure test, int start, int end, Environment env);

	/**
	 * Returns the element at index n of the chain.
	 */
	Datum getAt(int n);
	
	/**
	 * Replaces the element at index n and returns a datum.
	 */
	Datum setAt(int n, Datum value);
}
