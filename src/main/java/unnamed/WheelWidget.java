package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A widget displaying its images around a wheel.
 *
 */
public final class WheelWidget extends Container implements Listener {
	public final String getTypeName() { return "wheel"; }

	final void writeAttributes(ObjectList names) {
		super.writeAttributes(names);
		names.addKey("rotate");
	}

	/**
	 * Always returns <code>true</code>.
	 */
	protected final boolean computeFlag(boolean ignored) {
		return true;
	}

	/**
	 * Invariant width of the wheel widget.
	 *
	 * @param ignored ignored.
	 * @return zero
	 */
	protected final int computeWidth(int ignored, int maxHeight, boolean defined) {
		return 0;
	}

	/**
	 * Returns the computed height of the item.
	 *
	 * @param limit the maximum height assignable.
	 */
	protected final int computeHeight(int maxWidth, int limit, boolean defined) {
		return FixedMath.min(maxWidth, limit);
	}

	/**
	 * Loads and stores all the items' images, then calculates the width
	 * and the height of the wheel.
	 *
	 * @param size receives the computed size.
	 */
	protected final void layoutContent(Size size, int width, int height) {
		int i;
		int count;
		int itemSize;
		ImageComponent image;
		Image frame;
		int imageWidth, imageHeight;
		UiComponent child;

		// Rebuilds every cache from the current children, so a re-layout picks up added or removed
		// images.
		count = children.size();
		images = new Image[count];
		// Pixel copies are kept only when rotating, because drawRGBRotate samples them directly.
		frameData = rotate ? new int[count][] : null;
		// Dropped so the next paint sizes it for the new images.
		scratch = null;

		maxWidth = maxHeight = 0;

		for (i = 0; i < count; i++) {
			child = getChild(i);

			child.layout(0, 0);

			// Any child other than an image aborts the layout.
			if (child instanceof ImageComponent) {
				image = (ImageComponent) child;
			} else {
				throw new IllegalArgumentException(
								"Only <img> is authorized in <wheel>");
			}

			frame = image.getCurrentFrame();

			imageWidth = frame.getWidth();
			imageHeight = frame.getHeight();
			images[i] = frame;

			if (frameData != null) {
				frameData[i] = App.allocate(imageWidth * imageHeight);
				frame.getRGB(frameData[i], 0, imageWidth, 0, 0,
							 imageWidth, imageHeight);
			}

			if (imageWidth > maxWidth) maxWidth = imageWidth;
			if (imageHeight > maxHeight) maxHeight = imageHeight;
		}

		itemSize = rotate ? maxHeight : maxWidth;

		// Keeps half an item of margin on each side. For example, width 200, height 100 and items
		// of 40 give min(80, 30) = 30, and a size of 100 by 100.
		radius = FixedMath.min(width / 2 - itemSize / 2, height / 2 - maxHeight / 2);

		// On the first layout, item 0 is selected, or none when there are no children.
		if ((selected == -1)) {
			selected = count > 0 ? 0 : -1;
			changeSelection(selected);
		}

		size.width = (radius * 2) + itemSize;
		size.height = (radius * 2) + maxHeight;
		
		this.count = count;
		// Spreads the items evenly over the 2048-step turn, e.g. 8 items give 256. Zero items give
		// 0, avoiding a division by zero.
		angleStep = count != 0 ? 2048 / count : 0;
	}

	public WheelWidget() {
		rotate = true;
	}

	/** The selected item index; <code>-1</code> means no item */
	private int selected = -1;

	/** Current spin direction; <code>0</code> when not spinning */
	private int dOffset;

	/** Current spin offset, in items (16.16 fixed point) */
	private int offset;

	/** Whether the selected item should get the focus once the spin is over. */
	private boolean immediate;

	/** Item images cache */
	private Image[] images = null;

	private int[][] frameData = null;

	private int[] scratch = null;

	private int maxWidth = 0, maxHeight = 0;

	/** Radius of the wheel */
	private int radius = 0;

	/** Number of items */
	private int count = 0;

	/** Angular offset of each element in the wheel, in 1/2048 of a turn */
	private int angleStep = 0;

	/**
	 * Releases the pixel buffers; the next layout and paint rebuild them.
	 */
	public final void dispose() {
		frameData = null;
		scratch = null;
		super.dispose();
	}

	/** Whether the wheel's items should be rotated or not */
	private boolean rotate;

	/**
	 * @param candidate the item that should be given focus by default
	 * @return If the item can take focus
	 */
	protected final boolean canTakeFocus(UiComponent candidate) {
		UiComponent childFocus;
		int i;

		i = super.children.size();

		// Clamps the selection when children were removed since it was set.
		if (candidate == null) {
			if (selected >= i) {
				selected = i - 1;
				changeSelection(selected);
			}
			childFocus = selected != -1 ? getChild(selected) : null;
		} else {
			childFocus = candidate;
		}

		// The first child that accepts focus becomes the selection.
		for (i = 0; i < super.children.size(); i++) {
			if (getChild(i).updateFocus(childFocus)) {
				if (selected > i)
					getChild(selected).unfocus();

				selected = i;
				changeSelection(selected);

				return true;
			}
		}

		return super.canTakeFocus(candidate);
	}

	protected final void onUnfocus() {
		if (selected != -1)
			getChild(selected).unfocus();

		super.onUnfocus();
	}

	/**
	 * Changes the element currently selected in the wheel.
	 *
	 * @param newSelection the index of the item to select.
	 * @return always <code>true</code>
	 */
	protected final boolean setSelected(int newSelection) {
		boolean hadFocus;
		int d1, d2, count;

		hadFocus = false;

		if (selected != -1)
			hadFocus = getChild(selected).unfocus();

		// Before layout there is nothing to animate, so the selection just moves.
		if (!isLayouted()) {
			selected = newSelection;
			changeSelection(selected);
			if (hadFocus) getChild(selected).updateFocus(null);
			return true;
		}

		count = super.children.size();

		// Shifts selected by count when going the other way around is shorter. For example, with 8
		// items, 1 to 7 makes selected 9, so the spin is 2 items backward instead of 6 forward.
		if (newSelection < selected) {
			d1 = selected - newSelection;
			d2 = newSelection + count - selected;
			if (d2 < d1) selected -= count;
		} else {
			d1 = newSelection - selected;
			d2 = selected - (newSelection - count);
			if (d2 < d1) selected += count;
		}

		dOffset = newSelection < selected ? -1 : 1;
		// The offset in items (16.16) that tick winds back to zero.
		offset += (newSelection - selected) << 16;

		immediate = hadFocus;
		selected = newSelection;

		changeSelection(selected);
		Listeners.add(this);

		return true;
	}

	/**
	 * Rotates the widget when the left or right key is pressed.
	 *
	 * @param code   the key code.
	 * @param repeat whether it's a repeat event.
	 */
	protected final boolean handleKey(int code, int type, boolean repeat) {
		// The selected child gets the key first.
		if (selected != -1 && getChild(selected).keyEvent(code, type, repeat))
			return true;

		switch (type) {
		case RenderCanvas.LEFT:
			return startSpin(true);
		case RenderCanvas.RIGHT:
			return startSpin(false);
		}

		return super.handleKey(code, type, repeat);
	}

	protected final boolean handlePointer(int dx, int dy, int dz) {
		return false;
	}

	/**
	 * Starts spinning the wheel by one item.
	 *
	 * @param carry whether the rotation should be made backward or forward.
	 * @return always <code>true</code>
	 */
	private boolean startSpin(boolean carry) {
		int i;

		// Presses are ignored while a spin is running.
		if (dOffset != 0)
			return true;

		if ((i = super.children.size()) == 0)
			return true;

		if (selected != -1)
			getChild(selected).unfocus();

		dOffset = carry ? -1 : 1;
		// Starts one item away; tick brings the offset back to zero.
		offset = dOffset << 16;
		immediate = true;

		selected = FixedMath.mod(selected + dOffset, i);
		changeSelection(selected);

		Listeners.add(this);

		return true;
	}

	/**
	 * Performs the rotation.
	 *
	 * @param delta the elapsed time (one item every 300 units)
	 */
	public final boolean tick(int delta) {
		int step, state, count;

		// Converts time to items in 16.16, e.g. a delta of 30 gives 6553, about a tenth of an
		// item.
		step = (delta << 16) / 300;

		offset -= step * dOffset;

		count = super.children.size();

		// Keeps spinning while the offset still lies on the spin direction's side of zero.
		if (dOffset * offset > 0)
			return true;

		/* Left or right pressed key state bit */
		state = dOffset < 0 ? 4 : 32;

		// While the key is held, the spin chains straight into the next item without stopping.
		if ((RenderCanvas.getCurrent().getKeyStates() & state) != 0) {
			selected = FixedMath.mod(selected + dOffset, count);
			changeSelection(selected);

			offset += dOffset << 16;

			return true;
		}

		if (immediate) {
			getChild(selected).updateFocus(null);
		}

		dOffset = offset = 0;
		immediate = false;

		// False reports that the spin is over.
		return false;
	}

	final void computeArrowBounds(Rect rect, int x, int y, int w, int h) {
		rect.x = x;
		rect.y = maxHeight / 2;
		rect.width = maxWidth + 20;
		rect.height = maxHeight + 20;
	}

	/**
	 * Draws the wheel on the screen.
	 *
	 * @param g      the graphics context.
	 * @param width  the width of the canvas.
	 * @param height the height of the canvas.
	 */
	protected final void paintContent(Graphics g, int x, int y, int width, int height) {
		int angle;
		int x0, y0, imageWidth, imageHeight;
		int frameSize, index;
		int[] frame;

		int i = 0;

		for (; i < count; i++) {
			// The angle is in 1/2048 of a turn. For example, with angleStep 256 and no offset,
			// item 2 sits at 512, a quarter turn.
			angle = (offset + (i << 16)) * angleStep >> 16;

			// Angle 0 is the top of the wheel: x uses the sine, and y subtracts the cosine.
			x0 = x + (radius * FixedMath.sin(angle) >> 16) + (width / 2);
			y0 = y - (radius * FixedMath.cos(angle) >> 16) + (height / 2);

			// Drawing starts from the selected item, so it sits at angle 0.
			index = FixedMath.mod(i + selected, count);

			if (rotate) {
				frame = frameData[index];
				imageWidth = images[index].getWidth();
				imageHeight = images[index].getHeight();

				// The image diagonal plus one, so any rotation fits in the square; e.g. 30 by 40
				// gives 51. The squared sum shifted by 16 has to stay below 2^31.
				frameSize = (FixedMath.sqrt(imageWidth * imageWidth +
											imageHeight * imageHeight << 16) >> 16) + 1;

				// The buffer only grows and is reused across items and frames.
				if ((scratch == null) ||
						(scratch.length < frameSize * frameSize)) {
					scratch = App.allocate(frameSize * frameSize);
				}

				drawRGBRotate(g, frame, imageWidth, imageHeight,
					x0, y0, frameSize, angle);
			} else {
				g.drawImage(images[index], x0, y0, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	/**
	 * Draws the given pixels rotated by the given angle, centered on
	 * the given point, using the scratch buffer.
	 */
	private void drawRGBRotate(Graphics g, int[] pixels, int imageWidth, int imageHeight,
			int centerX, int centerY, int frameSize, int angle) {
		int cos, sin;
		int start, end;
		int rowCos, rowSin, colCos, colSin;
		int halfWidth, halfHeight;
		int srcX, srcY;
		int k;

		// Maps every destination pixel back into the source, which leaves no holes in the output.
		cos = FixedMath.cos(angle);
		sin = FixedMath.sin(angle);

		start = -(frameSize >> 1);
		end = start + frameSize;

		halfWidth = imageWidth >> 1;
		halfHeight = imageHeight >> 1;

		// The row and column terms are accumulated with additions instead of per-pixel
		// multiplications.
		rowCos = start * cos;
		rowSin = start * sin;
		k = 0;

		for (int row = start; row < end; row++) {
			colCos = start * cos;
			colSin = start * sin;

			for (int col = start; col < end; col++) {
				// These may be negative. Masking the sign bit turns a negative value into a large
				// one, so a single comparison rejects both sides.
				srcX = halfWidth + (rowSin + colCos >> 16);
				srcY = halfHeight + (rowCos - colSin >> 16);

				/* Pixels outside of the source image are transparent */
				scratch[k++] = (srcX & 0x7fffffff) < imageWidth &&
						(srcY & 0x7fffffff) < imageHeight ?
						pixels[srcX + srcY * imageWidth] : 0;

				colCos += cos;
				colSin += sin;
			}

			rowCos += cos;
			rowSin += sin;
		}

		// Centers the square on the item's position.
		UiComponent.drawRGBClipped(g, scratch, 0, frameSize,
			centerX - frameSize / 2, centerY - frameSize / 2,
			frameSize, frameSize, true);
	}

	/**
	 * If the attribute is <code>rotate</code>, it is specially handled,
	 * otherwise it is passed to the parent class.
	 *
	 * @param name  		   the attribute's name.
	 * @param attributeValue the attribute's value
	 */
	public final void setAttribute(String name, Object attributeValue) {
		if (name.equals("rotate")) {
			rotate = Attribute.toBoolean(attributeValue);
			return;
		}

		super.setAttribute(name, attributeValue);
	}

	/**
	 * If the attribute is <code>rotate</code>, its value is returned, otherwise
	 * the call is passed to the parent class.
	 *
	 * @param name the attribute's name.
	 */
	public final Object getAttribute(String name) {
		if (name.equals("rotate")) {
			return Attribute.fromBoolean(rotate);
		}

		return super.getAttribute(name);
	}

	final Attribute createFrom(AttributeSource reader) {
		WheelWidget wheel;
		boolean rotate;

		// The constructor already sets rotate to true, so only a false value needs copying.
		wheel = new WheelWidget();

		Container.readAttributes(wheel, reader);

		/* Sets whether the wheel should rotate the item themselves. */
		if (!(rotate = reader.getBoolean("rotate", true)))
			wheel.rotate = rotate;

		return wheel;
	}
}
