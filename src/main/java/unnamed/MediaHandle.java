/*
 * Holds one MMAPI Player at a time plus the settings that outlive it. openMedia closes any current
 * player, builds a new one from the resource stream and a type guessed from the extension,
 * realizes and prefetches it, and reapplies the stored volume. Other methods copy the player into
 * a local and treat null as a closed player. Player times in microseconds are returned in
 * milliseconds.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Wraps the player of an audio or video element. The media is read through the resource loader,
 * and the volume and location survive a change of source. Times are in milliseconds.
 */
final class MediaHandle {
    /**
     * Used as the MIME major type for container formats, so kind "video" with a .mp4 source gives
     * "video/mp4".
     */
    private final String kind;
    private Player player;
    private String locator;
    /**
     * The last requested level. openMedia applies it to each new player, and getLevel returns it
     * when there is no volume control.
     */
    private int volume = 100;
    private int x, y;
    /**
     * Set from the media time in milliseconds just before each start.
     */
    private long startTime;
    private long stopTime;

    MediaHandle(String kind) {
        this.kind = kind;
    }

    String getLocator() {
        return locator;
    }

    synchronized void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /**
     * Tells the listener "created", "realized" and "prefetched" as the player gets there, then
     * "sizeChanged", so that the element is laid out again with its controls.
     */
    void openMedia(String src, PlayerListener l) throws Exception {
        // Releases the previous player before a new source is opened.
        close();
        locator = src;
        Player p = Manager.createPlayer(ResourceLoader.openInput(src), guessType(src));
        p.addPlayerListener(new AudioPlayerListener(this));
        p.addPlayerListener(l);
        // Published under the same lock that close uses.
        synchronized (this) {
            player = p;
        }
        l.playerUpdate(p, "created", null);
        p.realize();
        l.playerUpdate(p, "realized", null);
        p.prefetch();
        l.playerUpdate(p, "prefetched", null);
        // Carries the stored volume over to the new player.
        setVolume(volume);
        l.playerUpdate(p, "sizeChanged", null);
    }

    private String guessType(String src) {
        String name = src.toLowerCase();
        if (name.endsWith(".wav")) return "audio/x-wav";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".au")) return "audio/basic";
        if (name.endsWith(".mid") || name.endsWith(".midi")) return "audio/midi";
        if (name.endsWith(".3gp")) return kind + "/3gpp";
        if (name.endsWith(".mp4")) return kind + "/mp4";
        // A null type lets Manager.createPlayer detect the format itself.
        return null;
    }

    private VolumeControl getVolumeControl() {
        Player p = player;
        return p != null ? (VolumeControl) p.getControl("VolumeControl") : null;
    }

    void setVolume(int level) {
        volume = level;
        VolumeControl vc = getVolumeControl();
        if (vc != null) vc.setLevel(level);
    }

    int getLevel() {
        VolumeControl vc = getVolumeControl();
        return vc != null ? vc.getLevel() : volume;
    }

    void start(boolean fromStart, boolean loop) throws MediaException {
        Player p = player;
        if (p == null) return;
        // setLoopCount must not be called on a started player, so a running one is stopped first.
        if (p.getState() == Player.STARTED) p.stop();
        if (fromStart) p.setMediaTime(0);
        // -1 loops forever; 1 plays once.
        p.setLoopCount(loop ? -1 : 1);
        // Read after the optional rewind, so it is 0 when fromStart is true.
        startTime = getMediaTime();
        p.start();
    }

    void stop() {
        Player p = player;
        if (p != null && p.getState() == Player.STARTED) {
            try {
                p.stop();
            } catch (MediaException e) {
                // A failed stop is only logged, so callers never see the exception.
                Log.error(e);
            }
        }
    }

    int getState() {
        Player p = player;
        return p != null ? p.getState() : Player.CLOSED;
    }

    long getMediaTime() {
        Player p = player;
        long t = p != null ? p.getMediaTime() : Player.TIME_UNKNOWN;
        // Example: 2,500,000 µs becomes 2500 ms. An unknown time reads as 0.
        return t != Player.TIME_UNKNOWN ? t / 1000 : 0;
    }

    long getDuration() {
        Player p = player;
        long t = p != null ? p.getDuration() : Player.TIME_UNKNOWN;
        return t != Player.TIME_UNKNOWN ? t / 1000 : 0;
    }

    int getX() {
        return x;
    }

    int getY() {
        return y;
    }

    void setLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    int getWidth() {
        // No visual size is reported; width and height are both 0.
        return 0;
    }

    int getHeight() {
        return 0;
    }

    static Player getPlayer(MediaHandle h) {
        return h.player;
    }

    static void setStopTime(MediaHandle h, long time) {
        h.stopTime = time;
    }

    static long getMediaStartTime(MediaHandle h) {
        return h.startTime;
    }
}
