/*
 * Full-screen canvas that lays out and paints one root component, forwards key presses to it and
 * overlays an animated waiter image. tick advances elapsedTime, which drives when the waiter
 * starts, its frames and an inactivity timer. Once 120000 elapsed units pass since the last
 * interaction with no waiter scheduled, paintContent stops painting the UI. It then captures the
 * screen, dims it and draws a swirled 128x128 block that bounces across it. A key press or
 * showNotify frees those buffers, and the key that ends the screen saver is not delivered.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenSaverCanvas extends RenderCanvas
{
    public UiComponent root = null;

    /**
     * A vertical strip of waiterFrames frames of equal height; frameDelay is the number of frames
     * advanced per 1000 elapsed units.
     */
    private Image waiterImage;
    private int waiterFrames;
    private int frameDelay;

    /**
    -1 means the waiter is not displayed
    */
    private long waiterStartTime = -1;
    private int pendingDz = 0;
    private int pendingDx = 0;
    private int pendingDy = 0;
    private long elapsedTime = 0;

    /**
     * framebuffer holds the dimmed capture, bitsCopy the block saved from under the swirl, and
     * movements the index in bitsCopy that each block pixel reads; all three are null while no
     * screen saver is built.
     */
    private int[] framebuffer = null;
    private int[] bitsCopy = null;
    private short[] movements = null;
    private long lastInteraction = 0;
    /**
     * Set once the screen saver is built or its allocation has failed, so building is not retried
     * until resetScreenSaver clears it.
     */
    private boolean screenSaverInitialized = false;

    public ScreenSaverCanvas()
    {
        setFullScreenMode(true);
        mapSoftKeys();
        requestBuffer();

        // A missing image leaves waiterImage null; the waiter timing still applies, but nothing is
        // drawn.
        try
        {
            waiterImage = Image.createImage("/waiter.png");
            waiterFrames = 8;
            frameDelay = 5;
        }
        catch (Exception e)
        {
        }
    }

    /**
    Sets the root widget, disposing the previous one, then lays it out
    and gives it the focus.
    */
    public final void setRoot(UiComponent root)
    {
        if (root != null && root.getRoot() != root)
            throw new IllegalArgumentException("Root root is not root");

        // Storing the first root, or the same root again, disposes nothing. Otherwise the old root
        // is disposed after the new one is stored, and a null argument clears the root.
        if (this.root == null || this.root == root)
            this.root = root;
        else
        {
            Attribute old = this.root;

            this.root = root;
            old.dispose();
        }

        if (root == null)
            return;

        try
        {
            root.layout(getScreenWidth(), getScreenHeight());
        }
        catch (Throwable e)
        {
            Log.warn(e);
        }

        if (!root.hasFocus())
            root.focus();

        if (Log.getMinLevel() <= 0)
            System.out.println(root.toString());
    }

    /**
    Delay in milliseconds. If negative no more display, if 0 display immediatly and if
    positive display after a delay.
    */
    public final void startWaiter(int delay)
    {
        if (delay >= 0)
        {
            // For example, elapsedTime 10000 and delay 500 show the waiter once elapsedTime
            // reaches 10500.
            waiterStartTime = elapsedTime + delay;
            setTargetFps(5);
        }
        else
        {
            setTargetFps(15);
            waiterStartTime = -1;
        }
        requestRepaint();
        // The call also counts as an interaction for the screen saver timer.
        lastInteraction = elapsedTime;
    }

    public final boolean onKeyPressed(int key, int gameAction)
    {
        return dispatchKey(key, gameAction, false);
    }

    public final boolean onKeyRepeat(int key, int gameAction)
    {
        return dispatchKey(key, gameAction, true);
    }

    public final boolean dispatchKey(int keyCode, int gameAction, boolean repeated)
    {
        // A key that ends the screen saver is consumed and returns false.
        if (resetScreenSaver())
            return false;

        // While a waiter is scheduled, even before it appears, keys are not delivered.
        if (waiterStartTime < 0 && !screenSaverInitialized)
        {
            if (root == null)
                return false;
            try
            {
                return root.keyEvent(keyCode, gameAction, repeated);
            }
            catch (Throwable t)
            {
                Log.error(t);
                return false;
            }
        }
        else
            return false;
    }

    public final void tick(int delay)
    {
        if (root == null)
            return;

        try
        {
            root.layout(getScreenWidth(), getScreenHeight());
        }
        catch (Throwable e)
        {
            Log.warn(e);
        }

        try
        {
            // Advances the clock that drives the waiter, its frames and the screen saver timeout.
            elapsedTime += delay;
            super.tick(delay);
        }
        catch (Throwable t)
        {
            Log.error(t);
        }
    }

    protected final void paintContent(Graphics g)
    {
        if (waiterStartTime < 0 && elapsedTime - lastInteraction >= 120000)
        {
            int w = getScreenWidth();
            int h = getScreenHeight();

            if (screenSaverInitialized == false)
            {
                try
                {
                    framebuffer = App.allocate(w * h);
                    drawPixels(framebuffer, w, 0, 0, w, h);
                    // halve the brightness of every pixel
                    for (int i = 0, n = w * h; i < n; ++i)
                    {
                        int rgb = framebuffer[i];

                        // Keeps alpha and halves each color channel; for example, 0xFF804020
                        // becomes 0xFF402010. Red and blue are shifted together, and the mask
                        // drops the bit that crosses between them.
                        framebuffer[i] = rgb & ~0xffffff | (rgb & 0xff00ff) << 7 >>> 8 & 0xff00ff | (rgb & 0xff00) * 32768 >>> 24 << 8;
                    }
                    final int palette = 128;
                    bitsCopy = App.allocate(palette * 128);
                    movements = new short[palette * 128];

                    final int maximalRadius = palette / 2;

                    // Starts as the identity map: block pixel (j, i) reads index j + i*128, so row
                    // 2, column 5 reads 261.
                    for (int i = 0, n = 0; i < 128; ++i)
                        for (int j = 0; j < 128; ++j)
                            movements[n++] = (short)(j + (i << 7));
                    // For each radius below 64 and each even angle step, the pixel at that polar
                    // position around the block center (64, 64) is redirected. It then reads from
                    // the same radius at angle fz, which is the angle plus a twist that varies
                    // with the radius through cos.
                    for (int y = 0; y < maximalRadius; ++y)
                        for (int x = 0; x < 2048; x += 2)
                        {
                            int x2 = maximalRadius + (FixedMath.sin(x) * y >> 16);
                            int y2 = maximalRadius + (FixedMath.cos(x) * y >> 16);
                            int fz = x + (4096 * (65536 + FixedMath.cos(((y << 10) / maximalRadius))) / 2 / 4 >> 16);
                            movements[x2 + (y2 << 7)] = (short)(maximalRadius + (FixedMath.sin(fz) * y >> 16) + ((maximalRadius + (FixedMath.cos(fz) * y >> 16)) << 7));
                        }
                }
                catch (OutOfMemoryError e)
                {
                    // The buffers are dropped but the saver still counts as built, so later saver
                    // frames draw nothing until a key or showNotify resets it.
                    Log.error("Cannot start screen saver", e);
                    bitsCopy = null;
                    framebuffer = null;
                    movements = null;
                }

                screenSaverInitialized = true;
            }

            // The 128x128 block swirls only on a screen at least that size in each direction.
            if (movements != null && w >= 128 && h >= 128)
            {
                // bounce the 128x128 block back and forth across the screen
                int t = (int)(elapsedTime * 655L >> 16);
                // A screen of exactly 128 pixels gives a zero range, and the block stays at 0.
                int rangeX = w - 128;
                int rangeY = h - 128;
                // t is about elapsedTime/100 (655/65536), and mx runs as a triangle wave from
                // rangeX down to 0 and back. For example, w = 240 gives rangeX 112, and
                // elapsedTime 130000 gives t = 1299, 1299 % 224 = 179 and mx = |112 - 179| = 67.
                int mx = rangeX > 0 ? FixedMath.abs(rangeX - t % (rangeX << 1)) : 0;
                int my = rangeY > 0 ? FixedMath.abs(rangeY - t % (rangeY << 1)) : 0;

                // Saves the pixels under the block, writes the swirled block, draws the frame,
                // then restores the saved pixels so the framebuffer keeps the plain dimmed capture
                // for the next frame.
                copyBlock(framebuffer, w, mx, my, bitsCopy, 128, 0, 0);
                {
                    int[] src = bitsCopy;
                    int[] dest = framebuffer;
                    short[] locations = movements;
                    int[] c = dest;
                    int ci = mx + my * w;
                    int li = 0;

                    for (int y = 0, m = 128; y < m; ++y)
                    {
                        for (int x = 0, n = 128; x < n; ++x)
                        {
                            c[ci++] = src[locations[li++]];
                        }

                        // Skips the rest of the screen row to reach the block's next row.
                        ci += w - 128;
                    }
                }
                g.drawRGB(framebuffer, 0, w, 0, 0, w, h, false);
                copyBlock(bitsCopy, 128, 0, 0, framebuffer, w, mx, my);
            }
            // While the screen saver is due, the UI is neither laid out nor painted.
            return;
        }

        if (root == null)
            return;
        try
        {
            root.layout(getScreenWidth(), getScreenHeight());
        }
        catch (Throwable e)
        {
            Log.warn(e);
        }

        int dx = pendingDx;
        int dy = pendingDy;
        int dz = pendingDz;

        if (dx != 0 || dy != 0)
        {
            root.pointerEvent(dx, dy, dz);
            pendingDx -= dx;
            pendingDy -= dy;
            pendingDz -= dz;
        }

        try
        {
            root.paint(g, 0, 0);
        }
        catch (Throwable t)
        {
            Log.error(t);
        }

        // Drawn after the root, so the waiter overlays the UI.
        if (waiterStartTime >= 0 && elapsedTime >= waiterStartTime)
        {
            if (waiterImage != null)
            {
                int x = getScreenWidth() / 2;
                int y = getScreenHeight() / 2;

                // always centered
                final int width = waiterImage.getWidth();
                final int height = waiterImage.getHeight() / waiterFrames;
                // For example, elapsedTime 1500 with frameDelay 5 gives 7500/1000 = 7, so frame 7
                // of 8 is taken from y = 7 * height in the strip.
                int frame = (int)(((elapsedTime * frameDelay) / 1000) % waiterFrames);

                g.drawRegion(waiterImage, 0, frame * height, width, height, 0, x, y, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    /**
    Copies a 128x128 block.
    */
    private static void copyBlock(int[] src, int srcWidth, int srcX, int srcY, int[] dest, int destWidth, int destX, int destY)
    {
        // Callers must keep the block inside both arrays; paintContent does this by requiring a
        // screen of at least 128x128 and keeping mx and my within their ranges.
        int i = destX + (destY * destWidth);
        int startSrc = srcX + (srcY * srcWidth);

        for (int y = 0, h = 128; y < h; ++y)
        {
            for (int x = 0, w = 128; x < w; ++x)
            {
                dest[i++] = src[startSrc++];
            }

            i += destWidth - 128;
            startSrc += srcWidth - 128;
        }
    }

    private boolean resetScreenSaver()
    {
        // Every call counts as an interaction. Only when a screen saver was built are its buffers
        // released, App.collect called and true returned.
        lastInteraction = elapsedTime;

        if (screenSaverInitialized)
        {
            movements = null;
            framebuffer = null;
            bitsCopy = null;
            App.collect();
            screenSaverInitialized = false;
            return true;
        }
        else
            return false;
    }

    public final void showNotify()
    {
        super.showNotify();
        // The canvas always comes back into view without the screen saver.
        resetScreenSaver();
    }
}
