package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A special-effect transition that fades the source image in or out.
 *
 */
public final class FadeTransition extends Transition {
	public final String getTypeName() { return "fade"; }

	/**
	 * Updates the alpha level in order to obtain the desired effect.
	 *
	 * @param position the elapsed time.
	 */
	protected final void onProgress(int position) {
		if (!reverse) {
			// The position is 16.16 from 0 to 1, so alpha runs from 0 to 255; e.g. 0x8000 gives
			// 127.
			alpha = (position * 255) >> 16;
		} else {
			// Reversed, alpha falls from 255 to 0; 0x4000 gives 255 - 63 = 192.
			alpha = 255 - ((position * 255) >> 16);
		}
	}

	/**
	 * Draws the fading effect using the current alpha value. If no backup
	 * was previously made, a new one is created.
	 *
	 * @param g	  the graphics context.
	 * @param width  the width of the widget.
	 * @param height the height of the widget.
	 */
	protected final void paintContent(Graphics g, int x, int y, int width, int height) {
		// Source pixels are grabbed once, on the first paint; if grabbing fails nothing is drawn.
		if ((fromPixels == null) &&
			!grabPixels(g, x, y, -1, -1, -1)) {
			return;
		}

		// A fully transparent frame draws nothing.
		if (alpha == 0) return;

		int[] in, convertedAlpha;
		int v;
		int count;
		int i;

		in = fromPixels;
		// toPixels is the output buffer, so it and fromPixels must hold at least width * height
		// entries.
		convertedAlpha = toPixels;
		v = alpha;
		count = width * height;

		// Scales each source alpha byte by v / 256 and keeps the color. For example, an opaque
		// pixel with v 128 gets alpha 0x7f.
		for (i = count - 1; i >= 0; i--) {
			// Shifting by 8 puts the alpha byte at bits 16 to 23, so the top byte of the product
			// is about alpha * v / 256. The mask keeps only that byte.
			convertedAlpha[i] =
				((((in[i]) >>> 8) * v) & 0xff000000) |
				(in[i] & 0xffffff);
		}

		UiComponent.drawRGBClipped(g, convertedAlpha, 0, width, x, y, width, height, true);
	}

	final Attribute createFrom(AttributeSource attributes) {
		FadeTransition ret;

		ret = new FadeTransition();
		super.parseAttributes(ret, attributes);

		return ret;
	}

	public FadeTransition() {
		super(-1);
	}

	/** The alpha value; <code>255</code> is the actual source image. */
	private int alpha = 255;
}
