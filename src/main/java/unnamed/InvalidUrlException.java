package unnamed;

/**
 * Thrown when a URL cannot be parsed.
 */
public final class InvalidUrlException extends IllegalArgumentException {
    public InvalidUrlException(String url) {
        // String concatenation turns a null URL into the text null rather than throwing.
        super("URL " + url + " is invalid");
    }
}
