package unnamed;

import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Image;

/**
 * Image decoder.
 */
public abstract class ImageCodec {
	
	/**
	 * Returns an Enumeration of the MIME types the codec decodes.
	 * @return an Enumeration of MIME types.
	 */
	public abstract Enumeration getMimeTypes();
	
	/**
	 * Returns an Enumeration of the file extensions the codec decodes.
	 * @return an Enumeration of file extensions.
	 */
	public abstract Enumeration getExtensions();
	
	/**
	 * Returns a copy of the codec.
	 * @return a copy of the codec.
	 */
	public abstract ImageCodec copy();
	
	/**
	 * Decode an image.
	 * @param is input stream 
	 * @return decoded image
	 */
	public Image decodeStream(final InputStream is) {
		// The whole stream is read into memory first, then decoded from the shared backing array.
		final ExposedByteArrayStream bos = new ExposedByteArrayStream((byte) 0);
		App.copy(is, bos);
		// Only the first size() bytes of the buffer are valid.
		return decodeBytes(bos.getBuffer(), 0, bos.size());
	}

	/**
	 * Decodes length bytes of the array starting at offset into an image.
	 */
	public abstract Image decodeBytes(final byte[] bytes, int offset, int length);

}
