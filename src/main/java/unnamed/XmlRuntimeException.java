/*
 * Unchecked exception carrying an optional message and nothing else.
 */
package unnamed;

public final class XmlRuntimeException extends RuntimeException {
    public XmlRuntimeException() {
    }

    public XmlRuntimeException(String message) {
        super(message);
    }
}
