package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Codec for unknown image types: decodes through the platform.
 */
public final class DefaultImageCodec extends ImageCodec {

    public final Enumeration getMimeTypes() {
        Vector v = new Vector(1);
        // Only PNG is advertised, the one image format MIDP requires.
        v.addElement("image/png");
        return v.elements();
    }

    public final Enumeration getExtensions() {
        Vector v = new Vector(1);
        v.addElement("png");
        return v.elements();
    }

    /** Keeps no state, so the one instance is shared. */
    public final ImageCodec copy() {
        // Because the one instance is shared, every caller gets the same object back.
        return this;
    }

    public final Image decodeBytes(byte[] bytes, int offset, int length) {
        // Image.createImage throws IllegalArgumentException if the bytes cannot be decoded.
        return Image.createImage(bytes, offset, length);
    }
}
