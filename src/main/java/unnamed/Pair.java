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
	 * Return a new chain containing the elements of this list followed by
	 * the elements of the specified list.
	 * @param chain the tail of the buffer 
	 * @return the buffer
	 */
	Pair appendList(Pair chain);
	
	/**
	 * Execute a form that binds a list of atoms to the elements of a pack/cons.
	 * @param pack elements pack
	 * @param consF cons expander
	 * @param packF pack expander
	 * @param env current environment
	 * @return the resulting list.
	 */
	Pair bindForm(Datum pack, Procedure consF, Procedure packF, Environment env);
	
	/**
	 * Put the specified element at the head of the chain.
	 * @param value the element to add
	 * @return the chain
	 */
	Pair addFirst(Datum value);
	
	/**
	 * Return a cons representation of this chain.
	 * @return a cons representation of this chain.
	 */
	Sequence toCons();
	
	/**
	 * Return a new chain containing the elements of this list in reversed order.
	 * @return the new chain
	 */
	Sequence reverse();

	/**
	 * Builds a chain from a range of positions using the given cons and pack expanders.
	 */
	Sequence makeRange(Datum box, Procedure consF, Procedure packF, int min, int max, int step, Environment env);
	
	/**
	 * Evaluates the elements in the given range within the environment.
	 */
	Datum makeEval(Datum box, Procedure consF, Procedure packF, int min, int max, Environment env);
	
	/**
	 * Applies a procedure to the elements in the given range within the environment.
	 */
	Datum makeApply(Datum box, Procedure consF, Procedure packF, int min, int max, Environment env);

	/**
	 * Returns the element at index n of the chain.
	 */
	Datum getAt(int n);
	
	/**
	 * Replaces the element at index n and returns a datum.
	 */
	Datum setAt(int n, Datum value);
}
