package unnamed;

/**
 * Per-frame tick listener.
 */
interface Listener {
    /** Returns true to stay registered. */
    boolean tick(int elapsedMs);
}
