package unnamed;

/**
 * Holds all registered listeners in one static list shared across the application.
 */
public final class ListenerRegistry {
	
	/**
	 * Registered listeners.
	 */
	private static final ObjectList listeners =
		new ObjectList();

	/**
	 * Spare list, currently unused.
	 */
	private static final ObjectList deadListeners =
		new ObjectList();

	/**
	 * Prevent instantiation.
	 */
	private ListenerRegistry() {
	}
	
	/**
	 * Clean-up the registry.
	 */
	public static void clear() {
		// Only the live list is emptied.
		listeners.items.removeAllElements();
	}
	
	/**
	 * Register a listener.
	 * @param listener listener to add
	 */
	public static void add(final Object listener) {
		listeners.addKey(listener);
	}


}
