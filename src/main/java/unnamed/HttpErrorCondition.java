/*
 * Wraps an HttpStatusException as an error value that reports its status code. It also builds one
 * from a parsed argument list made of the symbol error-code, an integer and then message parts.
 */
package unnamed;

import java.util.Enumeration;

public final class HttpErrorCondition extends ErrorValue {
    public HttpErrorCondition() {
    }

    private HttpErrorCondition(HttpStatusException error) {
        super(error);
    }

    public final int getErrorCode() {
        return ((HttpStatusException) cause).statusCode;
    }

    public final void registerDefaults() {
        register("http-error", new HttpStatusException(404, ""), this);
    }

    public final ErrorValue wrapError(Exception e) {
        return new HttpErrorCondition((HttpStatusException) e);
    }

    /**
     * Example: error-code 500 "Server " "down" gives code 500 and message "Server down", since
     * strings are added by their raw value and other data by toString. Any exception while
     * reading, such as a wrong element type or too few elements, becomes the "Invalid" error,
     * while a first symbol other than error-code falls through to the final throw.
     */
    public final ErrorValue parse(LispSymbol name, Enumeration iter) {
        try {
            if ("error-code".equals(((LispSymbol) iter.nextElement()).getName())) {
                int errorCode;
                errorCode = ((IntValue) iter.nextElement()).value;
                StringBuffer message = new StringBuffer();

                while (iter.hasMoreElements()) {
                    Datum data = (Datum) iter.nextElement();
                    if (data instanceof LispString) {
                        message.append(((LispString) data).value);
                    } else {
                        message.append(data.toString());
                    }
                }

                HttpStatusException error = new HttpStatusException(errorCode, message.toString());
                return new HttpErrorCondition(error);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid http-error args list.");
        }

        throw new IllegalArgumentException("Empty http-error args list.");
    }
}
