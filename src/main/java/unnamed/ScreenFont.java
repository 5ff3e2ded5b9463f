/*
 * Font adapter over the MIDP Font, built from face, style and size constants. At construction it
 * caches the widths of characters 0–255 in a byte table; wider characters are asked of the font
 * each time. stringWidth adds up the per-character widths.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ScreenFont implements FontImpl {
	private Font font;
	private final byte[] charWidths = new byte[256];

	private static final String[] FACES = { "system", "monospace", "proportional" };

	public static String[] getFaces() { return FACES; }

	static int parseFace(String face) {
		int i;
		if ((i = ArrayUtil.indexOf(FACES, face)) == -1) {
			throw new IllegalArgumentException("Invalid font face (" + face + ")");
		}
		// The face index goes into bits 5 and up, so monospace (1) gives 32. parseSize uses bits 3
		// and up, and sizeName undoes that shift.
		return i<<5;
	}

	private static final String[] STYLES = { "plain", "bold", "italic" };

	private static final String[] SIZES = { "medium", "small", "large" };

	static String sizeName(int i) { return ScreenFont.SIZES[i >> 3]; }

	static int parseSize(String size) {
		int i;
		if ((i = ArrayUtil.indexOf(SIZES, size)) == -1) {
			throw new IllegalArgumentException("Invalid font size (" + size + ")");
		}
		return i<<3;
	}

	public final int getHeight() { return this.font.getHeight(); }
	public final int getBaseline() { return this.font.getBaselinePosition(); }
	/**
	 * The midline is three quarters of the baseline; for example, a baseline of 12 gives 9.
	 */
	public final int getMidline() { return (3*font.getBaselinePosition())/4; }

	public final int charWidth(char ch) {
		// Characters below 256 index the cache; the rest query the font.
		return (ch < 256) ? charWidths[ch] : font.charWidth(ch);
	}

	public final int stringWidth(String s) {
		int len = s.length();
		int w = 0;
		for (int i = 0; i < len; i++) {
			w += this.charWidth(s.charAt(i));
		}
		return w;
	}

	public final void drawString(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(this.font);
		// The anchor is ignored: text is always drawn at x, y with anchor 0.
		g.drawSubstring(text, 0, text.length(), x, y, 0);
	}

	ScreenFont(int face, int style, int size) {
		this.font = Font.getFont(face, style, size);

		// Cache the widths of the first 256 characters.
		for (int i = 0; i < 256; i++) {
			this.charWidths[i] = (byte)font.charWidth((char)i);
		}
	}
}
