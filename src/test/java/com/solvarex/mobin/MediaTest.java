/*
 * Writes a silent WAV and an empty 3GP into the deployment folder, then opens a page with an audio
 * and a video element. It finds their players among those the stub Manager records in
 * Manager.created. The test then sets the elements' attributes and checks player state, media
 * time, volume and the painted controls. Media times and durations are in microseconds.
 */
package com.solvarex.mobin;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.jupiter.api.Test;

/** J26: audio and video elements drive the platform's player (the silent stand-in in stubs/). */
class MediaTest {
    /** 8 kHz, 8-bit mono silence: 8 bytes a millisecond after the 44-byte header. */
    private static byte[] wav(int ms) {
        // The 44-byte header is followed by 8 bytes per millisecond, so 400 ms gives 3200 data
        // bytes.
        byte[] b = new byte[44 + 8 * ms];
        System.arraycopy("RIFF----WAVEfmt ".getBytes(), 0, b, 0, 16);
        // Bytes 24-25 and 28-29 hold 0x1f40 little-endian, which is 8000, as the sample rate and
        // the byte rate. Byte 34 holds 8 bits per sample.
        b[16] = 16; b[20] = 1; b[22] = 1; b[24] = 0x40; b[25] = 0x1f; b[28] = 0x40; b[29] = 0x1f; b[32] = 1; b[34] = 8;
        System.arraycopy("data".getBytes(), 0, b, 36, 4);
        return b;
    }

    private static Player player(String type) throws InterruptedException {
        // Players are created after the page opens, so this polls for up to 100 × 50 ms, about 5
        // s, for one of the given content type.
        for (int i = 0; i < 100; i++, Thread.sleep(50))
            for (int j = 0; j < Manager.created.size(); j++)
                if (type.equals(((Player) Manager.created.elementAt(j)).getContentType()))
                    return (Player) Manager.created.elementAt(j);
        throw new AssertionError("no " + type + " player");
    }

    private static void waitFor(Player p, int state) throws InterruptedException {
        for (int i = 0; i < 100 && p.getState() != state; i++) Thread.sleep(50);
        assertEquals(state, p.getState());
    }

    private static int level(Player p) {
        return ((VolumeControl) p.getControl("VolumeControl")).getLevel();
    }

    @Test
    void audioAndVideoOpenPlayPauseLoopAndVolume() throws Exception {
        Harness.start();
        Harness.write(new File(Harness.FOLDER, "t.wav"), wav(400));
        Harness.write(new File(Harness.FOLDER, "v.3gp"), new byte[64]);
        Harness.put("m.xml", "<vbox><text text=\"clip\"/><audio src=\"/t.wav\" volume=\"40\" width=\"120\"/><video src=\"/v.3gp\" play=\"false\"/></vbox>");
        Manager.created.removeAllElements();
        Harness.eval("(open \"/m.xml\")");
        Player a = player("audio/x-wav"), v = player("video/3gpp");
        waitFor(a, Player.STARTED);
        // 400 ms of audio is reported as 400000 µs.
        assertEquals(400000, a.getDuration());
        assertEquals(40, level(a));
        waitFor(v, Player.PREFETCHED);

        BufferedImage playing = Harness.screen();
        // Waits until at least 500 pixels of colour 0 appear in the 120 × 40 corner that the audio
        // element's controls take up.
        for (int i = 0; i < 40 && Harness.count(playing.getSubimage(0, 0, 120, 40), 0) < 500; i++, playing = Harness.screen()) Thread.sleep(50);
        assertTrue(Harness.count(playing.getSubimage(0, 0, 120, 40), 0) >= 500, "the open clip's controls are laid out");
        Thread.sleep(100);
        Harness.eval("(setf (attribute (child (root) 1) :pause) t)");
        assertEquals(Player.PREFETCHED, a.getState());
        long t = a.getMediaTime();
        // After at least 100 ms of playing, the media time must be at least 100000 µs.
        assertTrue(t >= 100000, "time runs while playing: " + t);
        Harness.eval("(setf (attribute (child (root) 1) :pause) nil)");
        assertEquals(Player.STARTED, a.getState());
        assertTrue(a.getMediaTime() >= t, "resumed, not restarted");

        Harness.eval("(setf (attribute (child (root) 1) :loop) t) (setf (attribute (child (root) 1) :play) t)");
        Thread.sleep(500);
        // After 500 ms of looping, a time still below 400000 shows that playback wrapped past the
        // clip's end.
        assertTrue(a.getMediaTime() < 400000, "looping wraps past the end: " + a.getMediaTime());

        // Setting the volume to 150 is clamped to 100, both on the attribute and on the player's
        // VolumeControl.
        assertEquals(100, ((Number) Harness.eval("(setf (attribute (child (root) 1) :volume) 150)"
                + " (attribute (child (root) 1) :volume)")).intValue(), "clamped");
        assertEquals(100, level(a));
        Harness.eval("(setf (attribute (child (root) 1) :loop) nil) (setf (attribute (child (root) 1) :play) t)");
        waitFor(a, Player.PREFETCHED);
        assertEquals(400000, a.getMediaTime(), "a clip that does not loop stops at its end");
        Thread.sleep(200);
        // Compares a 10 × 40 strip with the screenshot taken while playing; after the clip stops,
        // it must differ.
        assertFalse(Arrays.equals(playing.getRGB(0, 0, 10, 40, null, 0, 10), Harness.screen().getRGB(0, 0, 10, 40, null, 0, 10)), "and shows the play button");

        // The video was opened with play="false", so it sits in PREFETCHED until play is set.
        Harness.eval("(setf (attribute (child (root) 2) :play) t)");
        assertEquals(Player.STARTED, v.getState());
        Harness.eval("(setf (attribute (child (root) 2) :play) nil)");
        assertEquals(Player.PREFETCHED, v.getState());
        Harness.eval("(back)");
    }
}
