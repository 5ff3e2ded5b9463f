package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A thread that manages all the painting of a custom canvas. <p>
 *
 * It updates and paints the canvas at a steady rate and repeats the
 * directional keys that are held down.
 */
final class CanvasRenderThread
	extends Thread
{
	/** the canvas to paint */
	private final RenderCanvas canvas;

	/**
	 * Creates a renderer thread for the specified canvas.
	 */
	CanvasRenderThread(RenderCanvas canvas)
	{
		this.canvas = canvas;
	}

	/**
	 * The thread's main method, which updates and paints the canvas for
	 * as long as it is running.
	 */
	public final void run()
	{
		int keyStates;
		long currentTime;
		long lastTime;

		// assume canvas will be in fullscreen
		this.canvas.setFullScreenMode(true);
		RenderCanvas.clearKeyStates(this.canvas);

		// obtain the graphics to paint into
		Graphics g = RenderCanvas.obtainGraphics(this.canvas);

		currentTime = App.currentTimeMillis();
		lastTime = currentTime;

		RenderCanvas.setLastTime(this.canvas, currentTime);
		long backlightTime = currentTime + 5000L;

		// main thread loop
		while (RenderCanvas.isRunning(this.canvas))
		{
			try
			{
				// take a copy of the key states before processing
				keyStates = this.canvas.getKeyStates();

				try
				{
					// hold the thread lock while updating and painting
					App.setThreadLock(true);

					// repeat the directional keys that are held down
					if ((keyStates & RenderCanvas.UP_PRESSED) != 0)
					{
						this.canvas.onKeyRepeat(0, RenderCanvas.UP);
					}
					if ((keyStates & RenderCanvas.DOWN_PRESSED) != 0)
					{
						this.canvas.onKeyRepeat(0, RenderCanvas.DOWN);
					}
					if ((keyStates & RenderCanvas.LEFT_PRESSED) != 0)
					{
						this.canvas.onKeyRepeat(0, RenderCanvas.LEFT);
					}
					if ((keyStates & RenderCanvas.RIGHT_PRESSED) != 0)
					{
						this.canvas.onKeyRepeat(0, RenderCanvas.RIGHT);
					}

					// update the canvas
					int elapsed = (int)(App.currentTimeMillis() - lastTime);
					lastTime += elapsed;
					this.canvas.tick(elapsed);
					RenderCanvas.paintInto(this.canvas, g);
				}
				finally
				{
					// Released even when the update or painting throws, so other threads are not
					// blocked.
					App.setThreadLock(false);
				}

				// perform the screen update operation
				if (!RenderCanvas.isRepaintNeeded(this.canvas) || RenderCanvas.checkClipped(this.canvas))
				{
					this.canvas.repaint();
					this.canvas.serviceRepaints();
				}
				else
				{
					this.canvas.flushGraphics();
				}

				// wait for the next frame
				int painted = (int)(App.currentTimeMillis() - currentTime);
				currentTime += painted;
				// The frame budget minus the painting time, but at least 10 ms: at 25 fps, 30 ms
				// of painting leaves 10 ms. A zero target fps throws, and the catch below logs it.
				int delay = Math.max(10, (1000 / RenderCanvas.getTargetFps(this.canvas)) - painted);
				Thread.sleep(delay);
				currentTime += delay;

				// ensure the backlight remains on
				if (currentTime >= backlightTime)
				{
					RenderCanvas.setBacklightOn(this.canvas);
					backlightTime = currentTime + 5000L;
				}

				// call the secondary timeout event if necessary
				if ((RenderCanvas.getTimeout(this.canvas) >= 0) && ((currentTime - RenderCanvas.getLastTime(this.canvas)) >= RenderCanvas.getTimeout(this.canvas)))
				{
					RenderCanvas.goToSleep(this.canvas);
				}
			}
			catch (Throwable cause)
			{
				// Any failure is logged and the loop goes on, so one bad frame does not stop
				// rendering.
				Log.error(cause);
			}
		}
	}
}
