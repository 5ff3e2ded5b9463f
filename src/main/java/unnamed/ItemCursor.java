/*
 * Walks a chain of pairs: next returns the current car and moves to the cdr, until the node is
 * Datum.NIL.
 */
package unnamed;

/**
 * Iterates over the elements of a list.
 *
 */
public final class ItemCursor {
	public final boolean hasItem() { return node != Datum.NIL; }

	public final Datum next() {
		Datum ret;

		ret = node.getCar();
		node = node.getCdr();

		return ret;
	}

	public ItemCursor(Pair node) {
		this.node = node; 
	}
	
	private Pair node;

	public final String toString() {
		return node.toString();
	}
}
