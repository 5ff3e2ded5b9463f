/*
 * Exception for the Lisp code; when it wraps another exception it keeps it in cause and borrows
 * its message.
 */
package unnamed;

public final class LispException extends Exception {
	public Exception cause = null;

	public LispException(String name) {
		super(name);
	}

	public LispException(Exception cause) {
		super(messageOf(cause));
		this.cause = cause;
	}

	private static String messageOf(Exception t) {
		String msg = t.getMessage();
		// An empty or missing message falls back to the class name, so getMessage never returns
		// empty here.
		if (msg == null || msg.length() == 0)
			msg = t.getClass().getName();
		return msg;
	}
}
