package unnamed;

import java.io.IOException;

/**
 * Unlike {@link IOException}, it has a status code.
 *
 */
public final class HttpStatusException extends IOException {
    /**
     * HTTP status code.
     */
    public int statusCode;

    /**
     * Creates a new exception with the specified status and reason.
     *
     * @param statusCode status code
     * @param statusText canonical status description
     */
    public HttpStatusException(final int statusCode, final String statusText) {
        super("HTTP error " + statusCode + ": " + statusText);
        this.statusCode = statusCode;
    }
}
