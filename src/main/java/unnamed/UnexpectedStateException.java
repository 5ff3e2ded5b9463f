package unnamed;

/**
 * Runtime exception without a message.
 *
 */
public final class UnexpectedStateException extends RuntimeException {
}
