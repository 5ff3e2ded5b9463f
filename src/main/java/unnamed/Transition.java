package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A <code>Transition</code> temporarily takes the place of a component
 * and animates it. The following transition attributes can be specified:
 * <table border="1" cellspacing="0" cellpadding="2">
 *   <tr><td><b>Attribute</b></td>
 *       <td><b>Description</b></td>
 *       <td><b>Required</b></td>
 *   </tr>
 *   <tr><td><code>direction</code></td>
 *       <td>"up", "down", "left" or "right"; only for directed
 *           transitions</td>
 *       <td>Yes</td>
 *   </tr>
 *   <tr><td><code>mode</code></td>
 *       <td>"in" or "out"</td>
 *       <td>Yes</td>
 *   </tr>
 *   <tr><td><code>duration</code></td>
 *       <td>Duration of the transition</td>
 *       <td>Yes</td>
 *   </tr>
 *   <tr><td><code>delay</code></td>
 *       <td>If specified, the transition waits for the
 *           specified time before it is run. Default is 0.
 *           The delay time is added to the total duration
 *           of the transition.</td>
 *       <td>No</td>
 *   </tr>
 *   <tr><td><code>callback</code></td>
 *       <td>Specifies a function that is called as soon as
 *           the transition is completed.</td>
 *       <td>No</td>
 *   </tr>
 * </table><br>
 */
public abstract class Transition extends SingleChildContainer implements Listener
{

	/** Elapsed time, -1 before the first step */
	private int elapsed = -1;

	/** Transition direction */
	int direction;

	/** Whether the transition runs "out" instead of "in" */
	boolean reverse;

	/** Duration of the transition */
	private int duration;

	/** Delay time of the transition start */
	private int delay;

	/** Pixel buffer for the transition process */
	int[] fromPixels = null;
	/**
	 * Both buffers are null until grabbed and are released again by reset and invalidate.
	 */
	int[] toPixels = null;

	/**
	 * Constructor
	 */
	public Transition(int direction) {
		this.direction = direction;
		reverse = false;
		duration = 0;
		delay = 0;
	}

	void writeAttributes(ObjectList builder) {
		super.writeAttributes(builder);
		if (direction != -1) {
			builder.addKey("direction");
		}
		builder.addKey("mode");
		builder.addKey("duration");
		builder.addKey("delay");
		builder.addKey("callback");
	}

	/**
	 * Releases the pixel buffers
	 */
	public final void dispose() {
		fromPixels = null;
		toPixels = null;
		super.dispose();
	}

	/**
	 * Releases the pixel buffers, so that new ones are grabbed
	 * in the next run
	 */
	public final void invalidate() {
		fromPixels = null;
		toPixels = null;
		super.invalidate();
	}

	/**
	 * Replaces this transition in its parent by its target
	 */
	final void finish() {
		Container parent = getParent();
		int index = parent.indexOfChild(this);
		// The target is taken before reset runs, and the transition removes itself so the parent
		// repaints the target.
		UiComponent target = removeChild(0);
		parent.replaceChild(index, target);
		parent.invalidate();

		dispose();
	}

	/**
	 * Grab the pixels to a buffer of the specified size
	 */
	final boolean grabPixels(Graphics g, int destX, int destY,
			int scanLen, int dstWidth, int dstHeight) {

		try {
			UiComponent original = getOnlyChild();
			int width = original.getWidth();
			int height = original.getHeight();

			// Set destination values to defaults if unspecified
			if (scanLen == -1) {
				scanLen = width;
			}
			if (dstWidth == -1) {
				dstWidth = width;
			}
			if (dstHeight == -1) {
				dstHeight = height;
			}

			// Allocation can fail; the handler below then ends the transition at once.
			fromPixels = App.allocate(scanLen * height);
			toPixels = App.allocate(dstWidth * dstHeight);
			int[] pixels = fromPixels;
			int[] target = toPixels;

			if (original instanceof ImageComponent && original.getStyle() == null) {
				// Unstyled images are copied directly
				((ImageComponent) original).getCurrentFrame().getRGB(pixels, 0, scanLen, 0, 0, width, height);
			} else {
				boolean visible = original.isVisible();
				original.setVisible(true);
				int paintFlags = original.getArrows();
				original.setArrows(0);
				if (target == null) {
					target = App.allocate(width * height);
				}
				if (g != null) {
					// Paint on screen and read back the painted pixels
					RenderCanvas screen = RenderCanvas.getCurrent();
					// The screen area is saved, the target painted over it and read back, then the
					// saved pixels are restored, so the screen looks unchanged.
					screen.drawPixels(pixels, width, destX, destY, width, height);
					original.paint(g, destX, destY);
					screen.drawPixels(target, width, destX, destY, width, height);
					UiComponent.drawRGBClipped(g, pixels, 0, width, destX, destY, width, height, false);
					// The from buffer is cleared so only the region copied below carries content.
					for (int i = 0; i < pixels.length; i++) {
						pixels[i] = 0;
					}
				} else {
					Image image = Image.createImage(width, height);
					original.paint(image.getGraphics(), 0, 0);
					image.getRGB(target, 0, width, 0, 0, width, height);
				}

				// Determine the content area inside the style's insets
				Style style = original.getStyle();
				int left = 0;
				int top = 0;
				int horizontal = 0;
				int vertical = 0;
				if (style != null) {
					left = style.getMargin().left;
					top = style.getMargin().top;
					horizontal = style.getMargin().left + style.getMargin().right;
					vertical = style.getMargin().top + style.getMargin().bottom;
					if (style.getBorder() != null) {
						PixelBuffer area = new PixelBuffer(pixels, left + scanLen * top, scanLen,
								width - horizontal, height - vertical);
						NinePatchImage border = style.getBorder();
						border.ensureSize(area.width, area.height);
						border.drawPatch(PixelBuffer.fromImage(border.image), area);
						left += style.getBorderInsets().left;
						top += style.getBorderInsets().top;
						horizontal += style.getBorderInsets().left + style.getBorderInsets().right;
						vertical += style.getBorderInsets().top + style.getBorderInsets().bottom;
					}
				}
				PixelBuffer source = new PixelBuffer(target, 0, width, width, height);
				new PixelBuffer(pixels, 0, scanLen, width, height).copyRegion(source, left, top,
						width - horizontal, height - vertical, left, top, false);
				original.setArrows(paintFlags);
				original.setVisible(visible);
			}
		} catch (OutOfMemoryError e) {
			Log.error("Cannot grab pixel buffer", e);
			// On allocation error complete the transition process
			elapsed = delay + duration;
			return false;
		}

		return true;
	}

	/**
	 * Called with the progress as a 16.16 fixed-point fraction
	 */
	protected abstract void onProgress(int progress);

	/**
	 * Advances the transition; returns <code>false</code> when done
	 */
	public final boolean tick(int elapsedMs) {
		boolean done = false;

		// The first step after a grab counts as one millisecond, whatever time passed.
		if ((elapsed == 0) && (fromPixels != null)) {
			elapsedMs = 1;
		}

		if (elapsed == -1) {
			elapsed = 0; // ...first time after start
		} else {
			elapsed += elapsedMs;
		}

		// Elapsed is clamped so progress never exceeds 1.0, which is 65536.
		if (elapsed >= (delay + duration)) {
			elapsed = delay + duration;
			done = true;
		}

		if (elapsed >= delay) {
			getOnlyChild().setVisible(true);
			// Progress is 16.16 fixed point: with delay 2, duration 8 and elapsed 6, (4 << 16) / 8
			// = 32768, half done. A duration of 0 is done at once.
			onProgress(duration == 0 ? 65536 : ((elapsed - delay) << 16) / duration);
		} else {
			onProgress(0); // No iteration
		}

		if (done == true) {
			UiComponent target = getOnlyChild();

			// Unfocus and hide the target of an "out" transition
			if ((reverse == true) &&
					!(this instanceof CustomTransition)) {
				target.unfocus();
				target.setVisible(false);
			}

			// Replace this transition by its target in the parent
			finish();

			// Check whether an event handler ("callback") is specified
			Handler eventHandler = getEventHandler("callback");
			if (eventHandler != null) {
				eventHandler.handle(target, null);
			}
		}

		if (done == false) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the value of the specified attribute
	 */
	public final Object getAttribute(String key) {
		if (key.equals("direction")) {
			switch (direction) {
			case 1: {
				return "right";
			}
			case 2: {
				return "left";
			}
			case 4: {
				return "down";
			}
			case 8: {
				return "up";
			}
			}
			return null;
		} else if (key.equals("mode")) {
			if (reverse == false) {
				return "in";
			} else {
				return "out";
			}
		} else if (key.equals("duration")) {
			return Attribute.fromInt(duration);
		} else if (key.equals("delay")) {
			return Attribute.fromInt(delay);
		} else if (key.equals("callback") || key.equals("next")) {
			// "next" is the handler a custom transition declares among its attributes.
			Handler handler = getEventHandler(key);
			if (handler != null) {
				return handler.toString();
			} else {
				return null;
			}
		} else {
			return super.getAttribute(key);
		}
	}

	/**
	 * Parses the attributes of this element
	 * @param transition the transition receiving the values
	 * @param attributes the attribute source
	 */
	final void parseAttributes(Transition transition, AttributeSource attributes) {
		// mode and duration are required, direction only for directed transitions
		int direction = -1;
		// Only directed transitions read a direction; otherwise a missing value is not required.
		if (this.direction != -1) {
			String str = attributes.getRequiredString("direction");
			if (str.equals("up")) {
				direction = 8;
			} else if (str.equals("down")) {
				direction = 4;
			} else if (str.equals("left")) {
				direction = 2;
			} else if (str.equals("right")) {
				direction = 1;
			} else {
				throw new IllegalArgumentException(
						"Invalid direction (" + str + ")");
			}
		}

		boolean reverse;
		String str = attributes.getRequiredString("mode");
		if (str.equals("in")) {
			reverse = false;
		} else if (str.equals("out")) {
			reverse = true;
		} else {
			throw new IllegalArgumentException(
					"Invalid mode (" + str + ")");
		}

		int duration = attributes.getRequiredInt("duration");

		// Copy the settings now
		if (this.direction != -1) {
			transition.direction = direction;
		}
		transition.reverse = reverse;
		transition.duration = duration;

		Container.readAttributes(transition, attributes);

		int delay;
		// A delay of -1 counts as unset and keeps the previous delay.
		if ((delay = attributes.getInt("delay", -1)) != -1) {
			transition.delay = delay;
		}

		Object callback;
		if ((callback = attributes.getObject("callback")) != null) {
			transition.setEventHandler("callback", UiComponent.createHandler(callback, false));
		}

		Listeners.add(transition);
	}

}
