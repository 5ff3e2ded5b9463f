/*
 * An IOException that carries only a detail message.
 */
package unnamed;

import java.io.IOException;

public final class HttpException extends IOException {
    public HttpException(String detail) {
        super(detail);
    }
}
