package com.solvarex.mobin;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import standin.LocalServer;
import unnamed.App;
import unnamed.ScriptEngine;
import unnamed.ScriptAttribute;

/**
 * Starts the real MIDlet once per test JVM, headless, as MicroEmulator starts it, with the
 * deployment folder set, so that the tests' own pages and scripts are found there before the
 * bundled ones. The local stand-in server is started first, and /config.properties points the
 * stats and advert settings at it.
 */
final class Harness {
    static final File HOME = new File("target/mehome/.microemulator");
    /** The deployment folder, file:///c/Mobin under the emulator's file system. */
    static final File FOLDER = new File(HOME, "filesystem/c/Mobin");
    /** What the stand-in server answers and records. */
    static final File SERVED = new File("target/served");
    static LocalServer server;
    private static Main midlet;

    private Harness() {
    }

    /**
     * Runs once per JVM; later calls return the same MIDlet. Old trees are deleted first so files
     * from earlier runs cannot answer in place of the tests' own.
     */
    static synchronized Main start() throws Exception {
        if (midlet == null) {
            deleteTree(HOME);
            deleteTree(SERVED);
            FOLDER.mkdirs();
            new File(SERVED, "ads").mkdirs();
            // Port 0 takes any free port; url() reads it back.
            server = new LocalServer(0, SERVED);
            // This must exist before relaunch, because the MIDlet reads its settings at start.
            put("config.properties", "STATS_SERVER_URL=" + url("/stats") + "\nADVERT_SERVER_URL=" + url("/ads") + "\n");
            System.setProperty("fileconn.dir.private", "file:///c/");
            relaunch();
        }
        return midlet;
    }

    /** Starts the MIDlet as the emulator does; after an exit, as a new instance, like its launcher. */
    static synchronized Main relaunch() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file",
                "--propertiesjad", "target/mobin.jad", "com.solvarex.mobin.Main"});
        midlet = (Main) MIDletBridge.getCurrentMIDlet();
        waitForRoot();
        return midlet;
    }

    /** startApp runs on the emulator's own thread: waits until the root canvas is shown. */
    static void waitForRoot() throws InterruptedException {
        // Waits at most 400 × 50 ms = 20 s and does not fail on timeout; the caller's next check
        // does.
        for (int i = 0; i < 400 && (midlet.getRoot() == null
                || Display.getDisplay(midlet).getCurrent() != midlet.getRoot()); i++) {
            Thread.sleep(50);
        }
    }

    static String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /** Writes a file of the widget author's into the deployment folder. */
    static void put(String name, String text) throws IOException {
        write(new File(FOLDER, name), text.getBytes("UTF-8"));
    }

    static void write(File file, byte[] data) throws IOException {
        // Creates any missing parent folders, so callers may write into fresh paths.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    /** Runs a script in the current page's scope, holding the UI lock as the render thread does. */
    static Object eval(String script) throws Exception {
        // Starts the MIDlet on first use, so a test may call eval before start.
        start();
        App.setThreadLock(true);
        try {
            return ScriptEngine.evaluateReader(new StringReader(script), ScriptAttribute.scope);
        } finally {
            App.setThreadLock(false);
        }
    }

    static void key(int code) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        // Nothing waits for the key's result; this fixed pause is all the time the UI gets to
        // react.
        Thread.sleep(150);
    }

    /** What the current Displayable paints. */
    static BufferedImage screen() {
        J2SEDeviceDisplay dd = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        BufferedImage img = new BufferedImage(dd.getFullWidth(), dd.getFullHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        dd.paintDisplayable(g, 0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        return img;
    }

    static int count(BufferedImage img, int rgb) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                if ((img.getRGB(x, y) & 0xFFFFFF) == rgb) n++;
        return n;
    }

    /**
     * Children go first, because a folder must be empty to delete. listFiles gives null for a
     * plain or missing file, and a missing path is left as is.
     */
    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (int i = 0; i < children.length; i++) deleteTree(children[i]);
        f.delete();
    }
}
