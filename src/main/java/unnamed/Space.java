/*
 * Blank UiComponent of fixed size: it lays out as its stored width and height, paints nothing and
 * exposes them as the "w" and "h" attributes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Space extends UiComponent {
	private int width, height;

	public Space(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public final String getTypeName() {
		return "space";
	}

	final void writeAttributes(ObjectList names) {
		super.writeAttributes(names);
		names.addKey("w");
		names.addKey("h");
	}

	final int getCacheMask() {
		return 0;
	}

	protected final boolean computeFlag(boolean flag) {
		return false;
	}

	/**
	 * Gives height when flag is set and width otherwise; computeHeight reuses this with the same
	 * flag.
	 */
	protected final int computeWidth(int available, int total, boolean flag) {
		if (flag)
			return height;
		return width;
	}

	protected final int computeHeight(int available, int total, boolean flag) {
		return computeWidth(available, total, flag);
	}

	protected final void layoutContent(Size size, int availWidth, int availHeight) {
		size.width = width;
		size.height = height;
	}

	protected final void paintContent(Graphics g, int x, int y, int w, int h) {
	}

	/**
	 * "w" and "h" values must be Integers, since toInt casts them.
	 */
	public final void setAttribute(String key, Object value) {
		if (key.equals("w")) {
			width = Attribute.toInt(value);
		} else if (key.equals("h")) {
			height = Attribute.toInt(value);
		} else {
			super.setAttribute(key, value);
		}
	}

	public final Object getAttribute(String key) {
		if (key.equals("w")) {
			return Attribute.fromInt(width);
		} else if (key.equals("h")) {
			return Attribute.fromInt(height);
		} else {
			return super.getAttribute(key);
		}
	}

	/**
	 * A missing "w" or "h" defaults to 0; the remaining attributes are then applied to the new
	 * object.
	 */
	final Attribute createFrom(AttributeSource attributes) {
		Space sp = new Space(
				attributes.getInt("w", 0),
				attributes.getInt("h", 0));
		applyAttributes(sp, attributes);
		return sp;
	}
}
