package unnamed;

/**
 * Abstract implementation of a basic logger.
 */
public abstract class LogListener {

	/**
	 * Logging level.
	 */
	public int level = Integer.MIN_VALUE;

	/**
	 * Write a message to the log backing store.
	 * @param level logging level
	 * @param msg message to write
	 * @param t optional throwable
	 */
	protected abstract void write(final int level, final String msg, final Throwable t);

	/**
	 * Write a message to the log backing store if its level is high enough.
	 * @param level logging level
	 * @param msg message to write
	 * @param t optional throwable
	 */
	public final synchronized void log(final int level, final String msg, final Throwable t) {
		// Messages below the logger's level are dropped; the lock keeps lines from interleaving.
		if (level >= this.level) {
			// write runs under this listener's lock, so writes to one listener never overlap. A
			// nested log call from the same thread re-enters the lock.
			write(level, msg, t);
		}
	}
}
