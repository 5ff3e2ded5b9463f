package unnamed;

/**
 * A doubly linked list node holding a key, a value and a size.
 *
 */
public final class ListNode {
	public final void unlink() {
		// Both neighbours must be non-null. This node's own links are left as they were.
		prev.next = next;
		next.prev = prev;
	}

	/**
	 * Places this node right after newPrev. newPrev.next must be non-null.
	 */
	public final void insertAfter(ListNode newPrev) {
		next = newPrev.next;
		prev = newPrev;
		prev.next = this;
		next.prev = this;
	}

	Object key;
	Object value;

	ListNode next, prev;
	int size;

	public ListNode(Object key, Object value, int size) {
		this.key = key;
		this.value = value;
		this.size = size;
	}

	private ListNode() { }
}
