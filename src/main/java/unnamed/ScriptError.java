/*
 * Unchecked exception for script failures, with or without a message.
 */
package unnamed;

public final class ScriptError extends RuntimeException {
	
	public ScriptError() {
		// Nothing
	}

	public ScriptError(String message) {
		super(message);
	}

}
