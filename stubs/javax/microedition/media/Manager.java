// Stand-in for MicroEmulator's javax.microedition.media.Manager, whose players fail here for
// want of a sound device (and which has none for video). Every player it hands out goes through
// the MIDP player states and reports media time, volume and the end of a clip that does not loop,
// playing nothing; the duration is read from a WAV header, else unknown. It is found before the
// emulator's own class because the project's classes come first on the class path (the tests,
// --usesystemclassloader, and the README's start, where the exec plugin puts target/classes
// first).
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";
    /** The players handed out, newest last. */
    public static final Vector created = new Vector();

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String type) {
        return new String[0];
    }

    public static Player createPlayer(String locator) {
        // The locator is never looked at, so even null or an unknown scheme gives a player, where
        // MMAPI throws for those.
        Player p = new Silent(null, Player.TIME_UNKNOWN);
        created.addElement(p);
        return p;
    }

    public static Player createPlayer(InputStream in, String type) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        byte[] b = out.toByteArray();
        long duration = Player.TIME_UNKNOWN;
        if (b.length > 44 && new String(b, 0, 4).equals("RIFF") && new String(b, 8, 4).equals("WAVE")) {
            int byteRate = (b[28] & 255) | (b[29] & 255) << 8 | (b[30] & 255) << 16 | (b[31] & 255) << 24;
            duration = (b.length - 44) * 1000000L / byteRate;
        }
        Player p = new Silent(type, duration);
        created.addElement(p);
        return p;
    }

    /**
     * This plays nothing and checks nothing. MMAPI throws IllegalArgumentException for a note
     * outside 0 to 127 or a duration that is not positive.
     */
    public static void playTone(int note, int duration, int volume) {
    }

    private static final class Silent implements Player, VolumeControl, Runnable {
        private final String type;
        private final long duration;
        private final Vector listeners = new Vector();
        private int state = UNREALIZED, loops = 1, level = 100;
        private long time, startedAt;
        private boolean muted;

        Silent(String type, long duration) {
            this.type = type;
            this.duration = duration;
        }

        private void check() {
            if (state == CLOSED) throw new IllegalStateException("closed");
        }

        private void send(String event, Object data) {
            for (int i = 0; i < listeners.size(); i++) ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }

        public void realize() {
            check();
            if (state == UNREALIZED) state = REALIZED;
        }

        public void prefetch() {
            realize();
            if (state == REALIZED) state = PREFETCHED;
        }

        public void start() {
            prefetch();
            if (state == STARTED) return;
            state = STARTED;
            startedAt = System.currentTimeMillis();
            send(PlayerListener.STARTED, new Long(time));
            // A looping clip never ends here, while MMAPI sends END_OF_MEDIA at the end of each
            // pass.
            if (duration > 0 && loops == 1) new Thread(this).start();
        }

        /** Waits out a clip that does not loop, then goes back to PREFETCHED at its end. */
        public void run() {
            while (true) {
                long left;
                synchronized (this) {
                    if (state != STARTED) return;
                    if ((left = duration - getMediaTime()) <= 0) {
                        time = duration;
                        state = PREFETCHED;
                        send(PlayerListener.END_OF_MEDIA, new Long(time));
                        return;
                    }
                }
                try {
                    Thread.sleep(left / 1000 + 1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        public void stop() {
            check();
            if (state != STARTED) return;
            time = getMediaTime();
            state = PREFETCHED;
            send(PlayerListener.STOPPED, new Long(time));
        }

        public void deallocate() {
            stop();
            if (state == PREFETCHED) state = REALIZED;
        }

        public void close() {
            if (state == CLOSED) return;
            state = CLOSED;
            send(PlayerListener.CLOSED, null);
        }

        public long setMediaTime(long t) {
            check();
            if (state == UNREALIZED) throw new IllegalStateException("unrealized");
            time = Math.max(0, duration > 0 ? Math.min(t, duration) : t);
            startedAt = System.currentTimeMillis();
            return time;
        }

        /** Runs while started; stops at the end, or wraps round when looping. */
        public long getMediaTime() {
            if (state == CLOSED) return TIME_UNKNOWN;
            long t = time + (state == STARTED ? (System.currentTimeMillis() - startedAt) * 1000 : 0);
            if (duration > 0) t = loops == 1 ? Math.min(t, duration) : t % duration;
            return t;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return duration;
        }

        public String getContentType() {
            return type;
        }

        public void setLoopCount(int count) {
            check();
            if (state == STARTED) throw new IllegalStateException("started");
            if (count == 0) throw new IllegalArgumentException("0");
            loops = count;
        }

        public void addPlayerListener(PlayerListener l) {
            if (l != null) listeners.addElement(l);
        }

        public void removePlayerListener(PlayerListener l) {
            listeners.removeElement(l);
        }

        public Control getControl(String name) {
            return name.endsWith("VolumeControl") ? this : null;
        }

        public Control[] getControls() {
            return new Control[] {this};
        }

        public int setLevel(int l) {
            level = Math.max(0, Math.min(l, 100));
            send(PlayerListener.VOLUME_CHANGED, this);
            return level;
        }

        public int getLevel() {
            return level;
        }

        public void setMute(boolean m) {
            muted = m;
        }

        public boolean isMuted() {
            return muted;
        }
    }
}
