/*
 * Mutable holder that pairs a thread with an active counter.
 */
package unnamed;

public final class ThreadSlot {
	public Thread thread = null;
	public int activeCount = 0;
}
