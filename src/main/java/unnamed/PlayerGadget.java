/*
 * Shows a media player's video area with either a status banner or, when enabled, a bottom strip
 * whose play button, level meter, time digits and progress knob are cut from one skin image. The
 * source is opened on a MediaOpenThread. playerUpdate events then move playerState through 0, 1
 * and 2, or to 0xFF on error, and -1 means no source. The first paint in state 2 starts playback
 * and moves to state 3, so playback begins on the paint after prefetch. The attributes edit the
 * playing, paused, loop, volume and showControls fields and forward them to the MediaHandle.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Media player UI gadget.
 */

public final class PlayerGadget extends UiComponent implements PlayerListener
{
    /**
     * Each localized message falls back to the given English text when the property is missing.
     */
    private static final String openingText = LocaleProperties.getInstance().getProperty("MSG_PLAYER_OPENING", "Opening...");
    private static final String bufferingText = LocaleProperties.getInstance().getProperty("MSG_PLAYER_BUFFERING", "Buffering...");
    private static final String readyText = LocaleProperties.getInstance().getProperty("MSG_PLAYER_READY", "Ready");
    private static final String errorText = LocaleProperties.getInstance().getProperty("MSG_PLAYER_ERROR", "Error!");

    private MediaHandle media;

    private String name;

    // Internal Player state :

    private int playerState;
    private boolean showControls;
    private int volume;
    private boolean loop;
    private boolean playing;
    private boolean paused;

    // Skin image :

    private static Image gadgetsImage;

    static
    {
        try
        {
            gadgetsImage = Image.createImage("/img/gadgets.png");
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Widths of the skin's horizontal segments, left to right: two 10 px button frames at x 0 and
     * 10, a 6 px knob at 20, a 13 px level background at 26, 13 px level bars at 39, then 5 px
     * digit cells from 52.
     */
    private static final int[] segmentWidths = new int[]
    {
        10, 10, 6, 13, 13, 5
    };

    private static final Font digitFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Works only because the static block above runs first, in textual order, and has already
     * loaded gadgetsImage.
     */
    private static final int controlHeight = (gadgetsImage != null) ? gadgetsImage.getHeight() : 0;

    /**
     * Creates a PlayerGadget object of type <code>name</code> playing
     * the given <code>src</code>
     */

    public PlayerGadget(String name, String sourceUri)
    {
        this.media = new MediaHandle(name);
        this.name = name;

        // -1 stays until the opening thread reports events; painting draws nothing in this state.
        this.playerState = -1;

        loadSource(sourceUri);

        // The defaults are set after loadSource; createFrom then changes only the values that
        // differ.
        this.showControls = true;
        setVolume(100);

        this.loop = false;
        this.playing = true;
        this.paused = false;
    }

    public final String getTypeName()
    {
        return this.name;
    }

    final void writeAttributes(ObjectList names)
    {
        super.writeAttributes(names);

        names.addKey("src");
        names.addKey("gadgets");

        names.addKey("volume");
        names.addKey("loop");

        names.addKey("play");
        names.addKey("pause");
    }

    public final void setSource(String sourceUri)
    {
        loadSource(sourceUri);
    }

    public final String getSource()
    {
        return media.getLocator();
    }

    private void loadSource(String sourceUri)
    {
        // The source is opened on a separate thread.

        if (sourceUri != null)
        {
            // Returns at once; playerState changes later through playerUpdate.
            new MediaOpenThread(this, sourceUri).start();
        }
        else
        {
            // A null source closes the current media and returns to the no-source state.
            media.close();
            playerState = -1;
        }
    }

    /**
     * Sets the player volume.
     */

    private void setVolume(int val)
    {
        // Clamps the value, so 150 becomes 100. The stored value is what getAttribute reports.
        val = FixedMath.clamp(val, 0, 100);
        media.setVolume(volume = val);
    }

    /**
     * Starts the player.
     */

    private void startPlayback(boolean now)
    {
        // Does nothing until a source exists.
        if (playerState == -1)
        {
            return;
        }

        try
        {
            // Volume is applied again before each start.
            media.setVolume(volume);
            media.start(now, loop);
        }
        catch (Exception e)
        {
            // A failed start is logged and swallowed, and playerState stays unchanged.
            Log.error("Cannot start media " + media.getLocator(), e);
            return;
        }
    }

    /**
     * Keeps track of various Player events and updates PlayerGadget's state.
     */

    public final void playerUpdate(Player player, String event, Object eventData)
    {
        // Each event is tested on its own; unknown events leave the state as it is.
        if (event.equals("created"))
        {
            playerState = 0;
        }

        if (event.equals("realized"))
        {
            playerState = 1;
        }

        if (event.equals("prefetched"))
        {
            playerState = 2;
        }

        if (event.equals("sizeChanged"))
        {
            // The invalidation is run with App locked, because this callback comes from the player
            // thread.
            App.setThreadLock(true);
            invalidate();
            App.setThreadLock(false);
        }

        if (event.equals("error"))
        {
            // eventData is cast to String. State 0xFF makes paint show the red error banner.
            Log.error((String)eventData);
            playerState = 0xFF;
        }
    }

    protected final boolean computeFlag(boolean horiz)
    {
        return false;
    }

    protected final int computeWidth(int availWidth, int availHeight, boolean horiz)
    {
        // Returns the same value for both axes: the preferred height when horiz is set, the media
        // width otherwise.
        if (horiz)
        {
            return getPreferredHeight();
        }

        return media.getWidth();
    }

    protected final int computeHeight(int availWidth, int availHeight, boolean horiz)
    {
        return computeWidth(availWidth, availHeight, horiz);
    }

    final int getBaseline()
    {
        return 0;
    }

    protected final void layoutContent(Size size, int availWidth, int availHeight)
    {
        // Layout grows the size to at least the media width and the preferred height.
        size.width = FixedMath.max(media.getWidth(), size.width);
        size.height = FixedMath.max(getPreferredHeight(), size.height);
    }

    public final int getClipMode()
    {
        return -1;
    }

    private static String twoDigits(int n)
    {
        if (n < 10)
        {
            return "0" + n;
        }

        return "" + n;
    }

    private static String formatTime(long ms)
    {
        long s;
        long m;

        // Example: 125000 ms gives s 125, seconds 5 and minutes 2, so "02:05"; minutes are not
        // capped at 59.
        s = ms / 1000;
        ms = s % 60;
        m = s / 60;

        return twoDigits((int)m) + ":" + twoDigits((int)ms);
    }

    private int getPreferredHeight()
    {
        int h;

        h = media.getHeight();

        // The control strip adds its height only when controls are shown and a source exists.
        if (showControls && playerState != -1)
        {
            h += controlHeight;
        }

        return h;
    }

    /**
     * Draws numbers on the screen, using the small color digits included
     * in the PlayerGadget skin image.
     */

    private static void drawDigits(Graphics g, String src, int x, int y)
    {
        final String digits = "0123456789/:";

        int i;
        int index;

        for (i = 0; i < src.length(); ++i)
        {
            // Each character picks a 5 px cell after the first five segments: ':' is index 11, so
            // its source x is 52 + 55 = 107.
            index = digits.indexOf(src.charAt(i));

            g.drawRegion(gadgetsImage, segmentWidths[0] + segmentWidths[1] +
                                       segmentWidths[2] + segmentWidths[3] + segmentWidths[4] +
                                       (index * segmentWidths[5]), 0, segmentWidths[5], controlHeight,
                        Sprite.TRANS_NONE, x + i * segmentWidths[5], y, 0);
        }
    }

    /**
     * Simply draws status text and background info on the specified region.
     */

    private static void drawBanner(Graphics g, String text, int rgb, int x, int y, int w, int h)
    {
        // Fills the area black, then writes the text at the bottom-left with a 1 px inset.
        g.setColor(0);
        g.fillRect(x, y, w, h);

        g.setColor(rgb);
        g.setFont(digitFont);

        g.drawString(text, x + 1, y + h - 1, Graphics.BOTTOM | Graphics.LEFT);
    }

    protected final synchronized void paintContent(Graphics g, int x, int y, int w, int h)
    {
        int mediaX;
        int mediaY;

        MediaHandle player = media;

        if (playerState == -1)
        {
            return;
        }

        mediaX = player.getX();
        mediaY = player.getY();

        // Moves the native video to the component's position whenever layout or scrolling has
        // moved the component.
        if (mediaX != x || mediaY != y)
        {
            player.setLocation(x, y);
        }

        switch (playerState)
        {
            case 0:
            {
                drawBanner(g, openingText, 0xFFFFFF, x, y, w, h);
                break;
            }

            case 1:
            {
                drawBanner(g, bufferingText, 0xFFFFFF, x, y, w, h);
                break;
            }

            case 2:
            {
                // Playback starts here once. Moving to state 3 stops it from starting again, and
                // nothing is drawn on this frame.
                if (playing && !paused)
                {
                    startPlayback(true);
                }

                playerState = 3;
                break;
            }

            case 3:
            {
                if (playing)
                {
                    // The video area is reported to the canvas, which then paints only the bands
                    // around it.
                    RenderCanvas.getCurrent().invalidateRegion(x, y, player.getWidth(), player.getHeight());

                    if (showControls)
                    {
                        // Paint playback position and buttons.

                        if (gadgetsImage != null)
                        {
                            long timeMs;
                            long secs;
                            int timeStrWidth;
                            int playBtnWidth;
                            int barX;
                            int xRight;
                            int barWidth;
                            int barPos;
                            int channels;
                            int level;

                            g.setColor(0);
                            g.fillRect(x, y + h - controlHeight, w, controlHeight);

                            // From here on, y is the top of the control strip.
                            y += h - controlHeight;

                            // The button image depends on whether the player is started.

                            playBtnWidth = (player.getState() != Player.STARTED) ? 0 : segmentWidths[0];
                            // The source x is 10 while the player is started and 0 otherwise.
                            g.drawRegion(gadgetsImage, playBtnWidth, 0, segmentWidths[0], controlHeight, Sprite.TRANS_NONE, x, y,
                                         0);

                            // Draw the level indicator.

                            channels = (level = player.getLevel());
                            // A nonzero level becomes 1 + level / 25, so 60 gives 3 and 100 gives
                            // 5. The bars are drawn 2 + 2 * level pixels wide: 8 px or 12 px, out
                            // of the 13 px segment.
                            if (channels != 0)
                            {
                                level = 1 + (level / 25);
                            }

                            // The level background is pinned to the right edge, and the bars are
                            // drawn over it from the same x.
                            g.drawRegion(gadgetsImage, segmentWidths[0] + segmentWidths[1] + segmentWidths[2], 0, segmentWidths[3],
                                         controlHeight, Sprite.TRANS_NONE, x + w - segmentWidths[3], y, 0);
                            g.drawRegion(gadgetsImage, segmentWidths[0] + segmentWidths[1] + segmentWidths[2] + segmentWidths[3], 0,
                                         2 + (level << 1), controlHeight, Sprite.TRANS_NONE,
                                         x + w - segmentWidths[3], y, 0);

                            // "mm:ss/mm:ss" has 11 characters, so the time text takes 55 px and
                            // sits just left of the level meter.
                            timeStrWidth = (formatTime(timeMs = player.getMediaTime()) + "/" + formatTime(secs = player.getDuration())).length() * segmentWidths[5];
                            g.setColor(0xFFFFFF);
                            drawDigits(g, formatTime(timeMs) + "/" + formatTime(secs), x + w - segmentWidths[3] - timeStrWidth, y);

                            // Draw playback time bar.

                            barX = segmentWidths[0] + (segmentWidths[2] / 2);
                            // Example: w 176 gives barX 13 and xRight 176 - 13 - 55 - 3 = 105, so
                            // the bar is 92 px long.
                            xRight = w - segmentWidths[3] - timeStrWidth - (segmentWidths[2] / 2);
                            barWidth = xRight - barX;
                            // A zero duration keeps the knob at the start of the bar.
                            barPos = (secs != 0) ? (int)((barWidth * timeMs) / secs) : 0;

                            g.setColor(0xFFFFFF);
                            g.drawLine(x + barX, y + (controlHeight / 2), x + xRight - 1, y + (controlHeight / 2));
                            g.drawRegion(gadgetsImage, segmentWidths[0] + segmentWidths[1], 0, segmentWidths[2], controlHeight, Sprite.TRANS_NONE,
                                         x + barX - (segmentWidths[2] / 2) + barPos, y, 0);
                        }
                    }
                }
                else
                {
                    drawBanner(g, readyText, 0xFFFFFF, x, y, w, h);
                }

                break;
            }

            case 0xFF:
            {
                drawBanner(g, errorText, 0xFF0000, x, y, w, h);
                break;
            }
        }
    }

    public final void setAttribute(String name, Object value)
    {
        if (name.equals("src"))
        {
            loadSource((String)value);
            return;
        }

        if (name.equals("gadgets"))
        {
            showControls = Attribute.toBoolean(value);
            return;
        }

        if (name.equals("volume"))
        {
            setVolume(Attribute.toInt(value));
            return;
        }

        if (name.equals("loop"))
        {
            loop = Attribute.toBoolean(value);
            return;
        }

        if (name.equals("play"))
        {
            if (Attribute.toBoolean(value))
            {
                boolean resumed;
                // Resuming from pause passes false to start; every other play request passes true.
                resumed = (playing && paused);
                playing = true;
                paused = false;

                startPlayback(!resumed);
            }
            else
            {
                // Stopping also clears the pause, so play and pause both read false afterwards.
                playing = false;
                paused = false;

                media.stop();
            }

            return;
        }

        if (name.equals("pause"))
        {
            if (Attribute.toBoolean(value))
            {
                // Pausing stops the media but keeps playing set, so a later play or unpause
                // resumes.
                paused = true;
                media.stop();
            }
            else
            {
                paused = false;

                if (playing)
                {
                    startPlayback(false);
                }
            }

            return;
        }

        super.setAttribute(name, value);
    }

    public final Object getAttribute(String name)
    {
        if (name.equals("src"))
            return media.getLocator();

        if (name.equals("gadgets"))
            return Attribute.fromBoolean(showControls);

        if (name.equals("volume"))
            return Attribute.fromInt(volume);

        if (name.equals("loop"))
            return Attribute.fromBoolean(loop);

        // play reads true only while playing and not paused; pause reads true only while both are
        // set.
        if (name.equals("play"))
            return Attribute.fromBoolean((playing && !paused));

        if (name.equals("pause"))
            return Attribute.fromBoolean((playing && paused));

        return super.getAttribute(name);
    }

    final Attribute createFrom(AttributeSource attributes)
    {
        final PlayerGadget p;

        // A missing src gives a gadget with no source. The new gadget takes this gadget's name as
        // its type.
        String src = attributes.getString("src", null);

        applyAttributes(p = new PlayerGadget(name, src), attributes);

        boolean flag;
        int val;

        flag = attributes.getBoolean("gadgets", true);
        if (flag != true) p.showControls = flag;

        // -1 marks a missing volume, which keeps the constructor's 100.
        val = attributes.getInt("volume", -1);
        if (val != -1) p.setVolume(val);

        flag = attributes.getBoolean("loop", false);
        if (flag != false) p.loop = flag;

        flag = attributes.getBoolean("play", true);
        if (flag != true) p.playing = flag;

        flag = attributes.getBoolean("pause", false);
        if (flag != false) p.paused = flag;

        return p;
    }

    static MediaHandle getMedia(PlayerGadget p)
    {
        // Gives other classes in the package direct access to the gadget's MediaHandle.
        return p.media;
    }
}
