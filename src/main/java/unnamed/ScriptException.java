/*
 * Unchecked exception carrying an optional message and no other state.
 */
package unnamed;

public final class ScriptException
extends RuntimeException {
    public ScriptException() {
    }

    public ScriptException(java.lang.String msg) {
        super(msg);
    }
}
