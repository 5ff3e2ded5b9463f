/*
 * Game canvas that runs a render thread, optional rotation through a back buffer, key mapping and
 * a sleep mode. renderFrame paints with paintBuffered and flushes. showNotify and hideNotify start
 * and stop a CanvasRenderThread. A key press while asleep wakes the canvas and is swallowed. Key
 * events become virtual game keys held in keyStateBits and are passed to the overridable callbacks
 * under App's thread lock. The static accessors near the end give other classes access to the
 * private state.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class RenderCanvas extends GameCanvas {
	/**
	 * Row index is the MIDP game action (UP 1, LEFT 2, RIGHT 5, DOWN 6) and column is rotation/2.
	 * For example, with rotation 5 a press on UP is reported as LEFT.
	 */
	private static final int[][] keyRotation = {
			null,
			{ RenderCanvas.UP, RenderCanvas.DOWN, RenderCanvas.LEFT, RenderCanvas.RIGHT },
			{ RenderCanvas.LEFT, RenderCanvas.RIGHT, RenderCanvas.DOWN, RenderCanvas.UP },
			null, null,
			{ RenderCanvas.RIGHT, RenderCanvas.LEFT, RenderCanvas.UP, RenderCanvas.DOWN },
			{ RenderCanvas.DOWN, RenderCanvas.UP, RenderCanvas.RIGHT, RenderCanvas.LEFT }
	};

	private int screenWidth, screenHeight;
	private Image backBuffer;
	private Graphics backGraphics;
	private boolean paused = false;
	private int rotation = 0;
	private boolean forceBuffer = false;
	private boolean needsRepaint = true;
	private int targetFps = 15;
	private long lastTime = 0;
	/**
	 * A negative value makes key presses skip the wake-up step in dispatchKey; getTimeout reads
	 * it.
	 */
	private int timeoutMs = 300000;
	private Thread gameThread = null;
	/**
	 * The last canvas whose showNotify started a render thread.
	 */
	private static RenderCanvas current = null;
	private boolean running = false;
	// Raw key codes in groups of five; the position within a group selects virtual key 20..24
	private static final int[] gameKeyCodes = {
			-6, -7, -8, -10, -11,
			-21, -22, -8, -10, -11,
			21, 22, -8, -10, -11,
			-21, -19, -8, -10, -11,
			-1, -4, -12, -10, -11
	};
	private static boolean lightsSupported = true;
	/**
	 * One bit per virtual game key, 1 << gameKey; digit, '*' and '#' keys all use bit 0.
	 */
	private int keyStateBits = 0;
	/**
	 * Pending dirty rectangle; zero width or height means nothing is pending.
	 */
	private Rect clip = new Rect((byte) 0);

	public RenderCanvas() {
		super(false);
		mapSoftKeys();
		sizeChanged(getWidth(), getHeight());
	}

	/**
	 * Probes key codes -127..128 and stores the codes whose names look like soft keys into slots 0
	 * and 1 of the shared static table. Codes whose name lookup throws are skipped.
	 */
	void mapSoftKeys() {
		for (int i = -127; i <= 128; i++) {
			try {
				String name = super.getKeyName(i).toUpperCase();
				if (name.indexOf("SOFT") != -1 || name.startsWith("SK")) {
					if (name.indexOf("LEFT") != -1)
						gameKeyCodes[0] = i;
					else if (name.indexOf("RIGHT") != -1)
						gameKeyCodes[1] = i;
					else if (name.indexOf('1') != -1)
						gameKeyCodes[0] = i;
					else if (name.indexOf('2') != -1)
						gameKeyCodes[1] = i;
				}
			} catch (Exception e) {}
		}
	}

	public static RenderCanvas getCurrent() {
		return current;
	}

	public final int getScreenWidth() {
		return screenWidth;
	}

	public final int getScreenHeight() {
		return screenHeight;
	}

	public final void setPaused(boolean paused) {
		this.paused = paused;
		keyStateBits = 0;
	}

	public void setFullScreenMode(boolean fullScreen) {
		super.setFullScreenMode(fullScreen);
		sizeChanged(getWidth(), getHeight());
	}

	public final void setRotation(int rotation) {
		this.rotation = rotation;
		sizeChanged(getWidth(), getHeight());
	}

	public final void requestBuffer() {
		forceBuffer = true;
		sizeChanged(getWidth(), getHeight());
	}

	public final void requestRepaint() {
		needsRepaint = true;
	}

	public final void setTargetFps(int fps) {
		targetFps = fps;
	}

	/**
	 * Returns true only when the state actually changes. Waking always refreshes lastTime first.
	 * Sleeping stops the thread and blanks the screen, and waking turns the light on and starts
	 * the thread.
	 */
	private boolean switchRunning(boolean sleep) {
		if (sleep) {
			if (!running)
				return false;
			hideNotify();
			setBacklight(false);
			return true;
		}
		lastTime = App.currentTimeMillis();
		if (running)
			return false;
		setBacklight(true);
		showNotify();
		return true;
	}

	/**
	 * The first Throwable from the light API turns off further attempts for every canvas. Turning
	 * the light off also fills the screen black.
	 */
	private void setBacklight(boolean on) {
		try {
			if (lightsSupported)
				DeviceControl.setLights(0, on ? 100 : 0);
		} catch (Throwable t) {
			lightsSupported = false;
		}
		if (!on) {
			Graphics g = getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			flushGraphics();
		}
	}

	/**
	 * Rotations 4..7 swap the sides, so a 240x320 display with rotation 5 gets a 320x240 logical
	 * screen and back buffer. The buffer is kept when its size still matches and dropped when
	 * rotation is 0 and no buffer was requested.
	 */
	protected void sizeChanged(int w, int h) {
		boolean rotated = rotation / 4 != 0;
		screenWidth = rotated ? h : w;
		screenHeight = rotated ? w : h;
		if (rotation != 0 || forceBuffer) {
			if (backBuffer == null
					|| screenWidth != backBuffer.getWidth()
					|| screenHeight != backBuffer.getHeight()) {
				backBuffer = Image.createImage(screenWidth, screenHeight);
				backGraphics = backBuffer.getGraphics();
			}
		} else {
			backBuffer = null;
			backGraphics = null;
		}
	}

	/**
	 * Only one render thread is started; further calls do nothing while one exists.
	 */
	public void showNotify() {
		if (gameThread == null) {
			running = true;
			current = this;
			gameThread = new CanvasRenderThread(this);
			gameThread.start();
		}
	}

	protected void hideNotify() {
		if (gameThread != null) {
			running = false;
			// Joining from the render thread itself would wait on itself forever. The wait is
			// bounded: a render thread inside serviceRepaints waits for this (event) thread.
			if (Thread.currentThread() != gameThread) {
				try {
					gameThread.join(1000);
				} catch (InterruptedException e) {}
			}
			gameThread = null;
		}
	}

	protected boolean onKeyPressed(int keyCode, int gameAction) {
		return false;
	}

	public final void keyPressed(int key) {
		dispatchKey(key, true, false);
	}

	public final void keyReleased(int key) {
		dispatchKey(key, false, false);
	}

	protected boolean onKeyRepeat(int keyCode, int gameAction) {
		return false;
	}

	public final void keyRepeated(int key) {
		dispatchKey(key, true, true);
	}

	/**
	 * Any press while asleep, as long as timeoutMs is not negative, only wakes the canvas. Key
	 * states are updated even while paused, but callbacks are skipped.
	 */
	private void dispatchKey(int key, boolean pressed, boolean repeat) {
		if (pressed && timeoutMs >= 0) {
			if (switchRunning(false))
				return;
		}
		int gameAction = getGameAction(key);
		int gameKey;
		switch (key) {
		case '*':
		case '#':
		case '0': case '1': case '2': case '3': case '4':
		case '5': case '6': case '7': case '8': case '9':
			gameKey = 0;
			break;
		default:
			switch (gameAction) {
			case RenderCanvas.UP:
			case RenderCanvas.DOWN:
			case RenderCanvas.RIGHT:
			case RenderCanvas.LEFT:
				// Direction keys are remapped to match the screen rotation.
				gameKey = keyRotation[gameAction][rotation / 2];
				break;
			default:
				gameKey = -1;
				for (int i = 0; i < gameKeyCodes.length; i++) {
					if (key == gameKeyCodes[i]) {
						// Table slot i maps to virtual key 20 + i % 5, so the code -21 at index 5
						// gives 20. Codes not in the table keep the game action.
						gameKey = 20 + (i % 5);
						break;
					}
				}
				if (gameKey == -1)
					gameKey = gameAction;
			}
		}
		// Non-printable keys are normalized to the canonical codes used by getKeyName
		if (key < 32 || key > 127) {
			switch (gameKey) {
			case RenderCanvas.UP:    key = -1; break;
			case RenderCanvas.DOWN:  key = -2; break;
			case RenderCanvas.LEFT:  key = -3; break;
			case RenderCanvas.RIGHT: key = -4; break;
			case RenderCanvas.FIRE:  key = -5; break;
			case 20: key = -6; break;
			case 21: key = -7; break;
			case 22: key = -8; break;
			case 23: key = -10; break;
			case 24: key = -11; break;
			}
		}
		int mask = 1 << gameKey;
		if (pressed)
			keyStateBits |= mask;
		else
			keyStateBits &= ~mask;
		if (paused)
			return;
		if (!pressed) {
			releaseKey(key);
		} else if (!repeat) {
			if (!dispatchPress(key, gameKey))
				return;
		} else {
			dispatchRepeat(key, gameKey);
		}
	}

	protected final void pointerPressed(int x, int y) {}

	protected final void pointerReleased(int x, int y) {}

	protected final void pointerDragged(int x, int y) {}

	private boolean dispatchPress(int key, int gameKey) {
		try {
			App.setThreadLock(true);
			return onKeyPressed(key, gameKey);
		} finally {
			App.setThreadLock(false);
		}
	}

	private static boolean releaseKey(int key) {
		try {
			App.setThreadLock(true);
		} finally {
			App.setThreadLock(false);
		}
		return false;
	}

	private boolean dispatchRepeat(int key, int gameKey) {
		try {
			App.setThreadLock(true);
			return onKeyRepeat(key, gameKey);
		} finally {
			App.setThreadLock(false);
		}
	}

	public int getKeyStates() {
		return keyStateBits;
	}

	/**
	 * Printable codes give the character itself, and the canonical negative codes give fixed
	 * names. Any other code gives its number, with "+" added when positive.
	 */
	public String getKeyName(int key) {
		if (key >= 32 && key <= 127)
			return "" + (char) key;
		switch (key) {
		case -1:  return "UP";
		case -2:  return "DOWN";
		case -3:  return "LEFT";
		case -4:  return "RIGHT";
		case -5:  return "FIRE";
		case -10: return "SEND";
		case -11: return "BACK";
		case -8:  return "CLEAR";
		case -6:  return "SOFT1";
		case -7:  return "SOFT2";
		}
		return key > 0 ? "+" + key : "" + key;
	}

	public void tick(int elapsedMs) {
		Listeners.dispatch(elapsedMs);
	}

	protected abstract void paintContent(Graphics g);

	/**
	 * While a dirty rectangle is pending, only the four strips around it are painted. For example,
	 * with a 240x320 screen and a rect at (10,20) of size 100x50: the top rows 0..20, left x
	 * 0..10, right x 110..240 and the bottom rows 70..320.
	 */
	public final void paint(Graphics g) {
		synchronized (this) {
			if (isClipped()) {
				g.setClip(0, 0, screenWidth, clip.y);
				super.paint(g);
				g.setClip(0, clip.y, clip.x, clip.height);
				super.paint(g);
				g.setClip(clip.x + clip.width, clip.y,
						screenWidth - clip.x - clip.width, clip.height);
				super.paint(g);
				g.setClip(0, clip.y + clip.height,
						screenWidth, screenHeight - clip.y - clip.height);
				super.paint(g);
				g.setClip(0, 0, screenWidth, screenHeight);
			} else {
				super.paint(g);
			}
		}
	}

	/**
	 * Clears the dirty rectangle. With a back buffer the content is drawn off screen and copied
	 * using rotation as the drawRegion transform; without one it is drawn directly.
	 */
	private synchronized void paintBuffered(Graphics g) {
		clip.set(0, 0, 0, 0);
		if (rotation != 0 || forceBuffer) {
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
			paintContent(backGraphics);
			g.drawRegion(backBuffer, 0, 0, screenWidth, screenHeight, rotation, 0, 0, 0);
		} else {
			g.setClip(0, 0, screenWidth, screenHeight);
			paintContent(g);
		}
	}

	/**
	 * Also refreshes lastTime and wakes the canvas if it was not running.
	 */
	public final void renderFrame() {
		paintBuffered(getGraphics());
		flushGraphics();
		switchRunning(false);
	}

	/**
	 * Merges the new area into the pending one: (10,10,20,20) plus (25,5,10,10) gives
	 * (10,5,25,25). A zero-size area is ignored.
	 */
	public final void invalidateRegion(int x, int y, int w, int h) {
		Rect r = clip;
		if (w == 0 || h == 0)
			return;
		if (r.width != 0 && r.height != 0) {
			int oldX = x;
			x = Math.min(r.x, x);
			w = Math.max(r.x + r.width, oldX + w) - x;
			int oldY = y;
			y = Math.min(r.y, y);
			h = Math.max(r.y + r.height, oldY + h) - y;
			w = Math.max(w, 0);
			h = Math.max(h, 0);
		}
		r.set(x, y, w, h);
	}

	private boolean isClipped() {
		Rect r = clip;
		if (r.width == 0 || r.height == 0)
			return false;
		return true;
	}

	/**
	 * Passes the back buffer to PixelBuffer.readPixels; does nothing when no back buffer exists.
	 */
	public final void drawPixels(int[] pixels, int offset, int stride,
			int x, int y, int width) {
		if (backBuffer != null) {
			PixelBuffer.readPixels(backBuffer, pixels, 0, offset, stride, x, y, width);
		}
	}

	/**
	 * Package-level accessors that take the canvas as an argument and reach its private state.
	 */
	static void clearKeyStates(RenderCanvas canvas) {
		canvas.keyStateBits = 0;
	}

	static Graphics obtainGraphics(RenderCanvas canvas) {
		return canvas.getGraphics();
	}

	static long setLastTime(RenderCanvas canvas, long t) {
		return canvas.lastTime = t;
	}

	static boolean isRunning(RenderCanvas canvas) {
		return canvas.running;
	}

	static void paintInto(RenderCanvas canvas, Graphics g) {
		canvas.paintBuffered(g);
	}

	static boolean isRepaintNeeded(RenderCanvas canvas) {
		return canvas.needsRepaint;
	}

	static boolean checkClipped(RenderCanvas canvas) {
		return canvas.isClipped();
	}

	static int getTargetFps(RenderCanvas canvas) {
		return canvas.targetFps;
	}

	static void setBacklightOn(RenderCanvas canvas) {
		canvas.setBacklight(true);
	}

	static int getTimeout(RenderCanvas canvas) {
		return canvas.timeoutMs;
	}

	static long getLastTime(RenderCanvas canvas) {
		return canvas.lastTime;
	}

	static boolean goToSleep(RenderCanvas canvas) {
		return canvas.switchRunning(true);
	}
}
