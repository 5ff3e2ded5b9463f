/*
 * An "img" UI component that loads a picture from its src, sizes it to a requested width or
 * height, and paints one frame of a vertical strip of frames. loadImage either fetches the image
 * at once through ImageLoader's cache or, when deferred, shows an animated loading placeholder and
 * queues an ImageLoadTask on a shared TaskScheduler. The static set...Of methods write the image
 * fields from outside the instance. layoutContent computes the size and the scaled strip, from
 * which paintContent and getCurrentFrame cut frames. The broken and loading placeholders are never
 * scaled and are drawn centered.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageComponent extends UiComponent
{
	/**
	 * Placeholders from the application resources; each stays null if its resource cannot be
	 * loaded.
	 */
	private static Image brokenImage;
	private static Image loadingImage;

	/**
	 * Rows in the loading strip: 4 once loading.png loads, otherwise 1.
	 */
	private static int loadingFrames;
	private static int defaultFps;

	private String source;
	private Image image;
	private Image scaledImage;

	/**
	 * Number of equal-height rows the image is cut into; 1 for a still image.
	 */
	private int frameCount;

	/**
	 * -1 means not requested; layout then derives the size from the other dimension or from the
	 * image.
	 */
	private int requestedWidth;
	private int requestedHeight;

	/**
	 * Optional row numbers to play in place of rows 0..frameCount-1.
	 */
	private int[] frameSequence;
	private int fps;

	/**
	 * Animation start in ms; -1 until the first looped paint sets it.
	 */
	private long startTime;
	private boolean loop;

	private static TaskScheduler loader = new TaskScheduler("Image loader", 2, 2);

	/**
	 * -1 when loading is immediate, otherwise the scheduler priority, 0 or more.
	 */
	private int deferredPriority;

	/**
	 * 0 means unset, 1 means cache and -1 means do not cache; see isCacheable.
	 */
	private int cachePolicy;

	static {
		brokenImage = null;
		loadingImage = null;

		loadingFrames = 1;
		defaultFps = 10;

		try {
			brokenImage = Image.createImage("/img/broken.png");
		} catch (Exception e) {
		}

		try {
			loadingImage = Image.createImage("/img/loading.png");
			loadingFrames = 4;
			defaultFps = 10;
		} catch (Exception e) {
		}
	}

	public ImageComponent() {
		this.requestedWidth = -1;
		this.requestedHeight = -1;

		this.frameSequence = null;
		this.fps = defaultFps;

		this.startTime = -1L;
		this.loop = false;

		this.deferredPriority = -1;

		this.cachePolicy = 0;
		// Starts with no source and no image, so layout and paint do nothing.
		loadImage(null, 1);
	}

	public final String getTypeName() {
		return "img";
	}

	/**
	 * Frame-related attributes are listed only for multi-frame images.
	 */
	final void writeAttributes(ObjectList names) {
		super.writeAttributes(names);

		names.addKey("src");

		names.addKey("w");
		names.addKey("h");

		if (this.frameCount > 1) {
			names.addKey("frames");
			names.addKey("sequence");
			names.addKey("fps");
			names.addKey("loop");
		}

		names.addKey("deferred");
		names.addKey("priority");

		names.addKey("cache");
	}

	public final void dispose() {
		this.image = null;
		this.scaledImage = null;

		super.dispose();
	}

	public final void setSource(String src) {
		loadImage(src, 1);
	}

	public final String getSource() {
		return this.source;
	}

	/**
	 * A null src or an immediate load resets source, image, frame count, sequence and start time
	 * synchronously.
	 */
	private void loadImage(String src, int frames) {
		if (src == null || (!isDeferred())) {
			this.source = src;

			this.image = this.scaledImage = src != null ? ImageLoader.getCachedImage(src, brokenImage, isCacheable()) : null;

			// The broken placeholder stands in as one frame, as getCurrentFrame takes it.
			this.frameCount = this.image == brokenImage ? 1 : frames;

			this.frameSequence = null;

			this.startTime = -1L;

			return;
		}

		// A deferred load handles only one frame; loading an animated strip this way throws.
		if (frames > 1) {
			throw new IllegalArgumentException("Deferred loading of animated images is not yet supported");
		}

		String pending = src;

		this.source = src;

		// show the animated placeholder until the background loader delivers the image
		this.scaledImage = loadingImage;
		this.image = loadingImage;
		this.frameCount = loadingFrames;
		this.frameSequence = null;
		this.fps = defaultFps;
		this.startTime = -1L;
		this.loop = true;

		// The task carries the requested src and frame count. fps and loop were reset above for
		// the placeholder, so values set before this call are overwritten.
		loader.schedule(new ImageLoadTask(this, pending, frames), getDeferredPriority());
	}

	/**
	 * Returns a standalone Image for the frame now showing, or null when there is no image.
	 */
	public final Image getCurrentFrame() {
		if (this.image == null) {
			return null;
		}

		if (( this.scaledImage == brokenImage) || ( this.scaledImage == loadingImage)) {
			int frames = this.scaledImage == loadingImage ? loadingFrames : 1;

			Image image = this.scaledImage;

			// center the placeholder's first frame on a transparent canvas of the component's size
			int width = getWidth();
			int height = getHeight();
			// Example: a 40x20 component with a 32x64 loading strip of 4 frames gives x = 4 and y
			// = (20 - 16) / 2 = 2.
			int x = (getWidth() - image.getWidth()) / 2;
			int y = (getHeight() - image.getHeight() / frames) / 2;
			int[] buffer = App.allocate(width * height);

			// A component smaller than the placeholder gets the placeholder's middle.
			PixelBuffer.readPixels(image, buffer, Math.max(x, 0) + Math.max(y, 0) * width, width, Math.max(-x, 0), Math.max(-y, 0),
					Math.min(image.getWidth(), width), Math.min(image.getHeight() / frames, height));

			return Image.createRGBImage(buffer, width, height, true);
		}

		if (this.frameCount > 1) {
			// The strip is cut into frameCount rows, matching paintContent; a sequence only picks
			// the row.
			int row = 0;

			Image src = this.scaledImage;

			int width = src.getWidth();
			int frameHeight = src.getHeight() / this.frameCount;

			if (this.frameSequence != null) {
				row = this.frameSequence[0];
			}

			return Image.createImage(src, 0, row * frameHeight, width, frameHeight, 0);
		}

		return this.scaledImage;
	}

	/**
	 * While deferred, the priority is clamped to 0 or more; when not deferred, -1 is stored.
	 */
	private void setDeferred(boolean deferred, int priority) {
		this.deferredPriority = deferred ? Math.max(priority, 0) : -1;
	}

	private boolean isDeferred() {
		return this.deferredPriority >= 0;
	}

	/**
	 * Gives 0 rather than -1 when not deferred, so setAttribute("deferred", true) starts at
	 * priority 0.
	 */
	private int getDeferredPriority() {
		return Math.max(this.deferredPriority, 0);
	}

	private void setCacheable(boolean cache) {
		this.cachePolicy = cache ? 1 : -1;
	}

	public final boolean isCacheable() {
		// without an explicit setting, only images loaded immediately are cached
		return this.cachePolicy != 0 ? this.cachePolicy > 0 : !isDeferred();
	}

	/**
	 * Drops every queued load at every priority while holding the scheduler's lock.
	 */
	public static void clearQueues() {
		TaskScheduler scheduler = loader;

		synchronized (scheduler) {
			for (int i = scheduler.maxPriority; i >= 0; i--)
				scheduler.queues[i].removeAllElements();
		}
	}

	/**
	 * Stops the shared loader once: it clears running, wakes workers waiting on the scheduler,
	 * flags each worker stopped and waits for its thread to end. An interrupted join leaves that
	 * worker's thread reference set and moves on to the next worker.
	 */
	public static void stopLoader() {
		TaskScheduler scheduler = loader;

		if (!scheduler.running) {
			return;
		}

		scheduler.running = false;

		synchronized (scheduler) {
			scheduler.notifyAll();
		}

		for (int i = 0; i < scheduler.workers.length; i++) {
			LoaderThread worker = scheduler.workers[i];

			worker.stopped = true;
			try
			{
				if (worker.thread != null) {
					worker.thread.join();
				}

				worker.thread = null;
			}
			catch (InterruptedException e) {
			}
		}
	}

	protected final boolean computeFlag(boolean flag) {
		return false;
	}

	/**
	 * Keeps the frame's aspect ratio when only the height is requested. Example: a 60x90 strip of
	 * 3 frames has 60x30 frames, and requested height 15 gives 15*60/30 = 30.
	 */
	private int computeWidth() {
		if (this.requestedWidth != -1) {
			return this.requestedWidth;
		}

		if ((this.requestedHeight != -1) && (this.image != brokenImage) && (this.image != loadingImage)) {
			return this.requestedHeight * this.image.getWidth() / (this.image.getHeight() / this.frameCount);
		}

		return this.image.getWidth();
	}

	/**
	 * Same rule for height: the 60x30 frame with requested width 30 gives 30*30/60 = 15. With
	 * nothing requested, the result is one frame's height.
	 */
	private int computeHeight() {
		if (this.requestedHeight != -1) {
			return this.requestedHeight;
		}

		if ((this.requestedWidth != -1) && (this.image != brokenImage) && (this.image != loadingImage)) {
			return this.requestedWidth * ( this.image.getHeight() / this.frameCount) / this.image.getWidth();
		}

		return this.image.getHeight() / this.frameCount;
	}

	/**
	 * useHeight picks the axis; both size entry points end here, so only the flag passed decides
	 * the result.
	 */
	protected final int computeWidth(int availableWidth, int availableHeight, boolean useHeight) {
		if (this.image == null) {
			return 0;
		}

		return useHeight ? computeHeight() : computeWidth();
	}

	protected final int computeHeight(int availableWidth, int availableHeight, boolean useHeight) {
		return computeWidth(availableWidth, availableHeight, useHeight);
	}

	final int getCacheMask() {
		return 0;
	}

	protected final void layoutContent(Size size, int availableWidth, int availableHeight) {
		if (this.image == null) {
			return;
		}

		int width = computeWidth();
		int height = computeHeight();

		// Only a real image with a requested size is scaled. The whole strip is scaled to
		// frameCount times the frame height, so each row stays height pixels tall.
		if (((this.requestedWidth != -1) || (this.requestedHeight != -1)) && (this.image != brokenImage) && (this.image != loadingImage)) {
			this.scaledImage = RecordStoreFileSystem.scaleImage(this.image, width, this.frameCount * height, false);

			if (this.scaledImage != this.image);
		}
		else
		{
			this.scaledImage = this.image;
		}

		size.width = width;
		size.height = height;
	}

	protected final void paintContent(Graphics g, int x, int y, int width, int height) {
		if (this.image == null) {
			return;
		}

		// Placeholders are drawn at their own frame size, centered in the given box, whatever the
		// component's size.
		if (( this.scaledImage == brokenImage) || ( this.scaledImage == loadingImage)) {
			int centerX = x + width / 2;
			int centerY = y + height / 2;

			Image image = this.scaledImage;

			width = image.getWidth();
			height = image.getHeight() / this.frameCount;
			x = centerX - width / 2;
			y = centerY - height / 2;
		}

		if (this.frameCount > 1) {
			int count = this.frameSequence != null ? this.frameSequence.length : this.frameCount;

			int frameIndex;
			if (this.loop) {
				long now = App.currentTimeMillis();

				if (this.startTime == -1L) {
					this.startTime = now;
				}

				// Example: fps 10, 250 ms after start and 4 frames give 250*10/1000 = 2, so
				// position 2.
				frameIndex = (int)((now - this.startTime) * this.fps / 1000L) % count;
			}
			else {
				// frame 0: normal, 1: focused, 2: focused and pressed
				boolean hasFocus = hasFocus();
				boolean pressed = hasFocus && isKeyDown();

				frameIndex = !hasFocus ? 0 : pressed ?  2 : 1;

				// Clamped so that a 2-frame strip shows frame 1 when pressed.
				if (frameIndex >= count) {
					frameIndex = count - 1;
				}

			}

			int frame = frameIndex;

			if (this.frameSequence != null) {
				// The sequence maps position to row; sequence 0,2,1 at position 1 draws row 2.
				frame = this.frameSequence[frame];
			}

			g.drawRegion(this.scaledImage, 0, frame * height, width, height, 0, x, y, 0);
		}
		else {
			g.drawImage(this.scaledImage, x, y, 0);
		}
	}

	/**
	 * Parses a comma list such as "0,2,1" into {0,2,1}; any non-number throws
	 * IllegalArgumentException naming the text.
	 */
	private static int[] parseSequence(String s) {
		try {
			String[] sequence = NinePatchImage.split(s, ',');
			int[] out = new int[sequence.length];

			for (int i = 0; i < out.length; i++) {
				out[i] = Integer.parseInt(sequence[i]);
			}

			return out;
		}
		catch (NumberFormatException e) {
		}
		throw new IllegalArgumentException(new StringBuffer().append("Invalid frame sequence (").append(s).append(")").toString());
	}

	public final void setAttribute(String name, Object value)
	{
		if (name.equals("src")) {
			// Resets frames to 1 and clears the sequence, so frames and sequence must be set after
			// src.
			loadImage((String) value, 1);
			return;
		}

		if (name.equals("w")) {
			this.requestedWidth = Attribute.toInt(value);
			return;
		}
		if (name.equals("h")) {
			this.requestedHeight = Attribute.toInt(value);
			return;
		}

		if (name.equals("frames")) {
			// Only the count changes; the image is not reloaded here.
			this.frameCount = Attribute.toInt(value);
			return;
		}
		if (name.equals("sequence")) {
			this.frameSequence = value != null ? parseSequence((String) value) : null;
			return;
		}
		if (name.equals("fps")) {
			this.fps = Attribute.toInt(value);
			return;
		}
		if (name.equals("loop")) {
			this.loop = Attribute.toBoolean(value);
			return;
		}

		if (name.equals("deferred")) {
			// Keeps the current priority; the change takes effect on the next src load.
			setDeferred(Attribute.toBoolean(value), getDeferredPriority());
			return;
		}
		if (name.equals("priority")) {
			// Keeps the deferred state; when not deferred, the given priority is discarded as -1.
			setDeferred(isDeferred(), Attribute.toInt(value));
			return;
		}

		if (name.equals("cache")) {
			setCacheable(Attribute.toBoolean(value));
			return;
		}

		super.setAttribute(name, value);
	}

	public final Object getAttribute(String name)
	{
		if (name.equals("src")) {
			return this.source;
		}

		if (name.equals("w")) {
			return Attribute.fromInt(this.requestedWidth);
		}
		if (name.equals("h")) {
			return Attribute.fromInt(this.requestedHeight);
		}

		if (name.equals("frames")) {
			return Attribute.fromInt(this.frameCount);
		}
		if (name.equals("sequence")) {
			int[] sequence;

			if ((sequence = this.frameSequence) != null) {
				StringBuffer buffer = new StringBuffer();

				for (int i = 0; i < sequence.length; i++) {
					if (i != 0) {
						buffer.append(',');
					}

					buffer.append(sequence[i]);
				}

				return buffer.toString();
			}

			return null;
		}
		if (name.equals("fps")) {
			return Attribute.fromInt(this.fps);
		}
		if (name.equals("loop")) {
			return Attribute.fromBoolean(this.loop);
		}

		if (name.equals("deferred")) {
			return Attribute.fromBoolean(isDeferred());
		}
		if (name.equals("priority")) {
			return Attribute.fromInt(getDeferredPriority());
		}

		if (name.equals("cache")) {
			return Attribute.fromBoolean(isCacheable());
		}

		return super.getAttribute(name);
	}

	/**
	 * cache and deferred are applied before loadImage because it reads both. w, h, sequence, fps
	 * and loop come after, because loadImage clears the sequence and a deferred load resets fps
	 * and loop.
	 */
	final Attribute createFrom(AttributeSource attributes) {
		ImageComponent component = new ImageComponent();

		UiComponent.applyAttributes(component, attributes);

		String src = attributes.getString("src", null);
		int frames = attributes.getInt("frames", 1);

		boolean deferred = attributes.getBoolean("deferred", false);
		int priority = attributes.getInt("priority", 0);

		if (attributes.hasAttribute("cache")) {
			component.setCacheable(attributes.getRequiredBoolean("cache"));
		}

		component.setDeferred(deferred, priority);

		component.loadImage(src, frames);

		int width;
		// -1 marks an absent attribute, so a missing w keeps the constructor's -1.
		if ((width = attributes.getInt("w", -1)) != -1) {
			component.requestedWidth = width;
		}

		int height;
		if ((height = attributes.getInt("h", -1)) != -1) {
			component.requestedHeight = height;
		}

		String sequenceText;
		int[] sequence;

		if ((sequence = (sequenceText = attributes.getString("sequence", null)) != null ? parseSequence(sequenceText) : null) != null) {
			component.frameSequence = sequence;
		}

		int fps;
		if ((fps = attributes.getInt("fps", -1)) != -1) {
			component.fps = fps;
		}

		boolean loop;
		// Only true is applied; a false or missing loop keeps what loadImage set, which is true
		// after a deferred load.
		if (loop = attributes.getBoolean("loop", false)) {
			component.loop = loop;
		}

		return component;
	}

	static Image getBrokenImage() {
		return brokenImage;
	}

	/**
	 * These package-level setters each write one field of the given instance and return the value
	 * written.
	 */
	static String setSourceOf(ImageComponent component, String source) {
		component.source = source;
		return source;
	}

	static Image setImageOf(ImageComponent component, Image image) {
		component.image = image;
		return image;
	}

	static Image setScaledImageOf(ImageComponent component, Image scaledImage) {
		component.scaledImage = scaledImage;
		return scaledImage;
	}

	static int setFrameCountOf(ImageComponent component, int frameCount) {
		component.frameCount = frameCount;
		return frameCount;
	}
}
