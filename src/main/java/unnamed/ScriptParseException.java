/*
 * A checked exception for script parse errors. Its message is either the cause's message, falling
 * back to the cause's class name when that is empty, or a text with line and column appended.
 */
package unnamed;

public final class ScriptParseException extends Exception {
    private ScriptParseException(String msg) {
        super(msg);
    }

    public ScriptParseException(Exception e) {
        this(messageOf(e));
    }

    public ScriptParseException(String msg, int row, int col, byte ignored) {
        this(msg + " at line " + row + ", column " + col);
    }

    public ScriptParseException(String msg, int row, int col) {
        this(msg, row, col, (byte) 0);
    }

    private static String messageOf(Exception e) {
        String msg = e.getMessage();
        if (msg == null || msg.length() == 0) {
            msg = e.getClass().getName();
        }
        return msg;
    }
}
