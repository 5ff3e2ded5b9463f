package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Representation of 2D pixel buffer.
 */
public final class PixelBuffer {
	
	/**
	 * Pixel data.
	 */
	int[] pixels;
	
	/** 
	 * Pixel offset.
	 */
	int pixelOffset;
	
	/**
	 * Scanline length
	 */
	int scanlineLength;
	
	/**
	 * Width in pixels.
	 */
	public int width;

	/**
	 * Height in pixels.
	 */
	public int height;

	/**
	 * Create a new pixel buffer of the given size.
	 * @param width buffer width
	 * @param height buffer height
	 */
	public PixelBuffer(final int width, final int height) {
		// A buffer built from just a size is tightly packed: the scan length equals the width.
		this(width, width, height);
	}

	/**
	 * Create a new pixel buffer with a specific scan length.
	 * @param scanwidth scan length
	 * @param width buffer width
	 * @param height buffer height
	 */
	private PixelBuffer(final int scanwidth, final int width, final int height) {
		this(null, 0, scanwidth, width, height);
	}
	/**
	 * Create a new pixel buffer from an existing pixel array.
	 * @param pixels pixel array, or null to allocate one
	 * @param offset offset of the first pixel
	 * @param scanlength scan length
	 * @param width buffer width
	 * @param height buffer height
	 */
	public PixelBuffer(final int[] pixels, int offset, final int scanlength, final int width, final int height) {
		// Validate width and height will all the buffers
		if (width <= 0
				|| height <= 0) {
			throw new IllegalArgumentException("Invalid buffer size (" + width + "x" + height + ")");
		}
		if (scanlength < width) {
			throw new IllegalArgumentException("Invalid buffer scan length (" + scanlength + " < " + width + ")");
		}
		if (offset < 0) {
			throw new ArrayIndexOutOfBoundsException(offset);
		}

		// Validate the buffer
		final int length = offset + scanlength * height;
		if (pixels != null && pixels.length < length) {
			throw new ArrayIndexOutOfBoundsException(length);
		}
		// A caller's array is shared as it is; otherwise a new one of exactly the needed length is
		// allocated.
		this.pixels = (pixels != null ? pixels : App.allocate(length));
		
		// Parameters
		this.pixelOffset = offset;
		this.scanlineLength = scanlength;
		this.width = width;
		this.height = height;
	}

	/**
	 * Create a new pixel buffer from an already loaded image.
	 * @param image the image to create the buffer from
	 */
	public static PixelBuffer fromImage(final Image image) { 
		PixelBuffer buffer;
		final int width = image.getWidth();
		final int height = image.getHeight();

		buffer = new PixelBuffer(width, height);
		readPixels(image, buffer.pixels, 0, width, 0, 0, width, height);
		return buffer;
	}

	/**
	 * Copy a rectagle area from a pixel buffer.
	 * @param src the source buffer 
	 * @param sx region x 
	 * @param sy region y
	 * @param width rectangle width
	 * @param height rectangle height
	 * @param dx destination position x
	 * @param dy destination position y  
	 * @param reflectible unused
	 */
	public final void copyRegion(final PixelBuffer src, int sx, int sy,
			int width, int height,
			int dx, int dy,  
			final boolean reflectible) {
		// Copying a buffer into itself is refused, because rows copied forward could overlap.
		if (src == this) {
			throw new IllegalArgumentException("Invalid source buffer (src and dest are the same)");
		}
		if (width < 0 || height < 0) {
			throw new IllegalArgumentException("Invalid source buffer size (" + width + "x" + height + ")");
		}
		// The source region must fit entirely inside the source; only the destination is clipped.
		if (sx < 0
				|| sy < 0
				|| sx + width > src.width
				|| sy + height > src.height) {
			throw new IllegalArgumentException("Invalid source buffer region (" + sx + "," + sy + " " + width + "x" + height + ")");
		}
		if ((dx + width < 0)
				|| dx >= this.width
				|| (dy + height < 0)
				|| dy >= this.height) {
			// Fully outside
			return;
		}

		// Clipping on the left moves the source start right by the same amount, e.g. dx=-3 gives
		// sx+3, width-3 and dx=0.
		if (dx < 0) {
			sx -= dx;
			width += dx;
			dx = 0;
		}
		if (dx + width > this.width) {
			width = this.width - dx; 
		}
		if (dy < 0) {
			sy -= dy;
			height += dy;
			dy = 0;
		}
		if (dy + height > this.height) {
			height = this.height - dy;
		}

		// Copy the pixel data
		if (width == 0 || height == 0) {
			return;
		}
		final int[] destpixels = pixels;
		final int[] srcpixels = src.pixels;
		int destpos = pixelOffset + dx + dy * scanlineLength;
		int srcpos = src.pixelOffset + sx + sy * src.scanlineLength;
		// After each row the positions jump over the rest of the scan line, e.g. a scan of 10 and
		// a width of 4 skips 6.
		final int destinc = scanlineLength - width;
		final int srcinc = src.scanlineLength - width;
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				// Pixels are copied exactly as they are, with no blending.
				destpixels[destpos++] = srcpixels[srcpos++]; 
			}
			destpos += destinc;
			srcpos += srcinc;
		}
	}

	/**
	 * Read a region from an image.
	 * @param image the image from which to read the buffer
	 * @param pixels buffer receiving the pixels
	 * @param offset offset of the first pixel in the pixels buffer
	 * @param scanlength scan length of the pixels buffer
	 * @param x buffer region x 
	 * @param y buffer region y
	 * @param width region width
	 * @param height region height
	 */
	static void readPixels(final Image image, final int[] pixels, int offset, int scanlength,
			int x, int y, int width, int height) { 
		final int imageWidth = image.getWidth();
		final int imageHeight = image.getHeight();

		// Intersect the region with the buffer
		if (x < 0) {
			offset += (0 - x);
			width -= (0 - x);
			x = 0;
		}
		if (y < 0) {
			offset += (0 - y) * scanlength;
			height -= 0 - y;
			y = 0;
		}
		if (x + width > imageWidth) {
			// This equals imageWidth - x, e.g. an image 100 wide with x=90 gives 10.
			width = imageWidth + (0 - x); 
		}
		if (y + height > imageHeight) {
			height = imageHeight + (0 - y);
		}

		// Grab the pixels
		if (width > 0 && height > 0) {
			image.getRGB(pixels, offset, scanlength, x, y, width, height);
		}
	}

}
