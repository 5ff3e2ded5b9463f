package unnamed;

import java.io.Reader;

/**
 * A script attribute: the script is evaluated once when the attribute is built or when source is
 * loaded, against the shared static scope.
 */
public final class ScriptAttribute extends Attribute {
    /**
     * Shared by every script. It must be set before any ScriptAttribute with a src or label is
     * built, and before lookupVariable is called.
     */
    public static Environment scope;

    public ScriptAttribute(final String sourceUrl) {
        super();
        if (sourceUrl != null) {
            try {
                // The source is decoded as UTF-8.
                runScript(ResourceLoader.openReader(sourceUrl, "UTF-8"));
            } catch (final Exception e) {
                final String message = e.getMessage();
                // Falls back to the exception class name so the message is never null or empty.
                throw new RuntimeException(message != null && message.length() > 0 ? message : e.getClass().getName());
            }
        }
    }

    public final String getTypeName() {
        return "script";
    }

    final void writeAttributes(final ObjectList names) {
        super.writeAttributes(names);
        // "src" is added after the names the base class writes.
        names.addKey("src");
    }

    /**
     * Evaluates inline code (the element's text, or the string argument of the :script form);
     * any failure surfaces as a RuntimeException with a non-empty message.
     */
    public final void setLabel(final String code) {
        try {
            runScript(new StringSource(code));
        } catch (final Exception e) {
            final String message = e.getMessage();
            throw new RuntimeException(message != null && message.length() > 0 ? message : e.getClass().getName());
        }
    }

    public final String getSourceUrl() {
        return null;
    }

    private static void runScript(final Reader reader) throws Exception {
        try {
            // The scope is static, so it must be set before any script runs.
            ScriptEngine.evaluateReader(reader, scope);
        } catch (final LispException e) {
            // rethrow the wrapped cause if there is one
            throw e.cause != null ? e.cause : e;
        }
    }

    /**
     * A missing variable is an error, not a null result, so callers never see null.
     */
    static Object lookupVariable(final String name) {
        // A null scope throws NullPointerException here, not IllegalArgumentException.
        final Object value = scope.getVariable(name);
        if (value == null) {
            throw new IllegalArgumentException("Unbound variable: " + name);
        }
        return value;
    }

    /**
     * The copy re-reads and re-runs the script from "src" before the shared attributes are parsed
     * onto it.
     */
    final Attribute createFrom(final AttributeSource attributes) {
        final String sourceUrl = attributes.getString("src", null);
        // A missing "src" builds the copy without running anything. A failing script throws before
        // any attribute is loaded.
        final ScriptAttribute copy = new ScriptAttribute(sourceUrl);
        Attribute.loadAttributes(copy, attributes);
        return copy;
    }
}
