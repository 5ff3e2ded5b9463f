/*
 * Byte output stream whose internal buffer can be read without copying.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public class ExposedByteArrayStream
        extends ByteArrayOutputStream {
    /**
     * Its length is capacity; only size() bytes are written.
     */
    public final byte[] getBuffer() {
        return buf;
    }

    public ExposedByteArrayStream() {
        super(1024);
    }

    public ExposedByteArrayStream(byte dummy) {
        super(4096);
    }
}
