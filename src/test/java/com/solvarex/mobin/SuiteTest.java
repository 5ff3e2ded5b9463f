/*
 * Covers installing widget suites over HTTP with files served by Harness. serve writes a
 * descriptor for an id and, when files are given, a tar archive that tar builds. download runs
 * download-suite and polls the Lisp variable status until the status handler sets it. The Lisp
 * variable progress collects the listener's calls. The first test follows one suite from
 * descriptor to deletion, including its stats events. The second checks three cases: a cancel made
 * before the download, a truncated archive, and a suite marked not deletable.
 */
package com.solvarex.mobin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import unnamed.LispException;

class SuiteTest {
    /** A tar archive of name/text pairs, laid out as the tar tool writes one. */
    private static byte[] tar(String... files) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < files.length; i += 2) {
            // Each entry is a 512-byte header, then the data, then zero padding up to a 512
            // multiple. For example, 15 bytes get 497 bytes of padding, and 512 bytes get none
            // because (512 - 0) % 512 is 0.
            byte[] data = files[i + 1].getBytes("UTF-8"), h = new byte[512];
            // Name, mode, size as 11 octal digits, and mtime go at offsets 0, 100, 124 and 136,
            // and type flag '0' goes at 156.
            String[] fields = {files[i], "0000644", String.format("%011o", data.length), "00000000000"};
            int[] at = {0, 100, 124, 136};
            for (int f = 0; f < 4; f++) System.arraycopy(fields[f].getBytes(), 0, h, at[f], fields[f].length());
            h[156] = '0';
            out.write(h);
            out.write(data);
            out.write(new byte[(512 - data.length % 512) % 512]);
        }
        // Two zero blocks, 1024 bytes, mark the end of the archive.
        out.write(new byte[1024]);
        return out.toByteArray();
    }

    /** Serves a descriptor and, when files are given, its archive; returns the descriptor URL. */
    private static String serve(String id, String extra, String... files) throws Exception {
        // Descriptor lines: the archive URL points at id.tar, the declared size 3000 shows up as
        // the listener's total, and install results go to /notify; extra adds Widget-1 and other
        // keys.
        Harness.write(new File(Harness.SERVED, id + ".wad"), ("Widget-Name: Suite " + id + "\nWidget-Id: " + id
                + "\nWidget-Version: 1.0\nWidget-Version-Id: 1\nWidget-Vendor: Me\nWidget-War-URL: " + Harness.url("/" + id + ".tar")
                + "\nWidget-War-Size: 3000\nWidget-Install-Notify: " + Harness.url("/notify") + "\n" + extra).getBytes("UTF-8"));
        // With no files, only the descriptor is served, which lets a test write its own archive or
        // send none.
        if (files.length > 0) Harness.write(new File(Harness.SERVED, id + ".tar"), tar(files));
        return Harness.url("/" + id + ".wad");
    }

    /** Runs download-suite on a downloader expression and waits for the status handler's (code value). */
    private static Object download(String downloader) throws Exception {
        Harness.eval("(setf status nil progress nil) (download-suite " + downloader
                + " :download-listener (lambda (a b c) (push (list a b c) progress))"
                + " :status-handler (lambda (code v) (setf status (list code v))))");
        Object v = null;
        // This polls for up to 10 s (200 times 50 ms) and returns null if the handler never runs.
        for (int i = 0; i < 200 && (v = Harness.eval("status")) == null; i++) Thread.sleep(50);
        return v;
    }

    private static File file(String path) {
        return new File(Harness.FOLDER, path);
    }

    private static boolean posted(String line) {
        return Harness.server.posts.contains(line);
    }

    /** J21: a descriptor fetched, its suite downloaded, unpacked and registered, then used and deleted. */
    @Test
    void installsUsesAndDeletesSuites() throws Exception {
        Harness.start();
        Harness.eval("(defvar progress nil) (defvar status nil)");
        // Descriptor 41 has no Widget-1 line, so make-downloader throws and 906 is posted to
        // /notify.
        assertThrows(LispException.class, () -> Harness.eval("(make-downloader \"" + serve("41", "") + "\")"));
        assertTrue(posted("/notify 906 Invalid Descriptor"), "a descriptor without Widget-1 is refused");

        // The Widget-1 value lists name, icon and four pages, and Widget-1-color becomes the
        // widget's :color property.
        String url = serve("42", "Widget-1: Clock, clock.png, main.clme, preview.clme, upd.clme, updp.clme\nWidget-1-color: red\n",
                "main.clme", "(show-frame (:text (:text \"Suite page\")))", "lib/v.clme", "\"from the suite\"");
        Harness.eval("(defvar dl (make-downloader \"" + url + "\"))");
        assertEquals(0, Harness.eval("(verify-disk-space dl)"));
        download("dl");
        assertEquals("(900 Suite 42)", Harness.eval("(list (car status) (widget-name (car (cdr status))))").toString().replace("\"", ""));
        // The listener was called twice, and push lists the calls newest first. Both calls carry
        // 3000, the declared size.
        assertEquals("((57 3000 2) (41 3000 1))", Harness.eval("progress").toString());
        assertTrue(posted("/notify 900 Success"));
        // Archive paths are kept under widgets/42/, and the descriptor is kept as
        // widgets/wads/42.wad.
        assertEquals("\"from the suite\"", new String(Files.readAllBytes(file("widgets/42/lib/v.clme").toPath())));
        assertTrue(file("widgets/wads/42.wad").isFile());
        assertEquals(null, Harness.eval("(cancel-downloader dl)"), "finished: nothing to cancel");

        Harness.eval("(defvar s (find-suite 42)) (defvar w (car (suite-widgets s)))");
        assertEquals(Boolean.TRUE, Harness.eval("(not (not (member s (get-suites))))"));
        assertEquals("/widgets/42/", Harness.eval("(suite-folder s)"));
        // The setf form returns the new value, so "blue" ends the list.
        assertEquals("(Clock Suite 42 clock.png red blue)", Harness.eval("(list (widget-name w) (widget-name s) (widget-icon w)"
                + " (widget-property w :color) (setf (widget-property w :color) \"blue\"))").toString().replace("\"", ""));
        assertEquals("blue", Harness.eval("(widget-property w :color)"));
        assertEquals("(main.clme preview.clme upd.clme updp.clme)", Harness.eval("(list (widget-main-page w) (widget-preview-page w)"
                + " (widget-update-main-page w) (widget-update-preview-page w))").toString().replace("\"", ""));
        assertEquals(Boolean.TRUE, Harness.eval("(deletable-suite-p s)"));
        // with-current-suite resolves relative loads against the suite folder only inside its
        // body, so the same load afterwards throws. set-current-suite keeps it in effect until it
        // is reset with nil.
        assertEquals("from the suite", Harness.eval("(with-current-suite (s) (load \"lib/v.clme\"))"), "relative to the suite");
        assertThrows(LispException.class, () -> Harness.eval("(load \"lib/v.clme\")"), "the suite is no longer current");
        Harness.eval("(set-current-suite s)");
        assertEquals("from the suite", Harness.eval("(load \"lib/v.clme\")"));
        Harness.eval("(set-current-suite nil)");
        Harness.eval("(open-widget \"main.clme\" s)");
        assertEquals("Suite page", Harness.eval("(attribute (root) :text)"));
        Harness.eval("(back)");

        download("(make-downloader \"" + serve("43", "Widget-1: B, b.png, main.clme, p.clme\n", "main.clme", "1") + "\")");
        // Moving 43 to 42's index puts 43 before 42 both in wad-list.txt and in get-suites.
        Harness.eval("(restack-suite (find-suite 43) (position s (get-suites)))");
        String list = new String(Files.readAllBytes(file("widgets/wad-list.txt").toPath()));
        assertTrue(list.indexOf("43") < list.indexOf("42"), list);
        assertEquals(Boolean.TRUE, Harness.eval("(< (position (find-suite 43) (get-suites)) (position s (get-suites)))"));

        Harness.eval("(delete-suite s) (delete-suite (find-suite 43))");
        assertNull(Harness.eval("(find-suite 42)"));
        assertFalse(file("widgets/42").exists() || file("widgets/wads/42.wad").exists());
        assertFalse(new String(Files.readAllBytes(file("widgets/wad-list.txt").toPath())).contains("42"));
        // Records must appear in order: code 13 with 42 and one number, 15 with 43 and two
        // numbers, then 14 with 42.
        StatsTest.flush();
        assertTrue(StatsTest.posted().matches("(?s).*\\|13\\|42\\|\\d+\n.*\\|15\\|43\\|\\d+\\|\\d+\n.*\\|14\\|42\\|\\d+\n.*"),
                "suite add, move and remove events");
    }

    /** A cancelled download installs nothing; a cut-off archive is cleaned up; a protected suite stays protected. */
    @Test
    void cancelledCutOffAndProtectedInstalls() throws Exception {
        Harness.start();
        Harness.eval("(defvar progress nil) (defvar status nil)");
        Harness.eval("(defvar d60 (make-downloader \"" + serve("60", "Widget-1: A, a, b, c\n", "main.clme", "1") + "\"))");
        // A cancel made before download-suite returns t. The download then reports 902 with nil
        // and installs nothing.
        assertEquals(Boolean.TRUE, Harness.eval("(cancel-downloader d60)"));
        download("d60");
        assertEquals("(902 nil)", Harness.eval("status").toString());
        assertTrue(posted("/notify 902 User Cancelled"));
        assertFalse(file("widgets/60").exists());

        String url = serve("61", "Widget-1: A, a, b, c\n");
        // The first entry takes 1024 bytes (header, 1 data byte, padding), so 700 bytes ends
        // inside it.
        Harness.write(new File(Harness.SERVED, "61.tar"), Arrays.copyOf(tar("main.clme", "1", "b.txt", "2"), 700));
        download("(make-downloader \"" + url + "\")");
        assertEquals(903, Harness.eval("(car status)"), "the archive ends inside its first entry");
        assertTrue(posted("/notify 903 Loss of Service"));
        assertFalse(file("widgets/61").exists() || file("widgets/wads/61.wad").exists());
        assertNull(Harness.eval("(find-suite 61)"));

        // Widget-Deletable false makes delete-suite leave the files in place.
        url = serve("62", "Widget-1: A, a, b, c\nWidget-Deletable: false\n", "main.clme", "1");
        download("(make-downloader \"" + url + "\")");
        Harness.eval("(delete-suite (find-suite 62))");
        assertTrue(file("widgets/62/main.clme").exists(), "not deletable");
        // The same URL now serves the descriptor without the flag and a new main.clme. The count
        // of suites with Widget-Id "62" stays 1, and the suite stays protected.
        serve("62", "Widget-1: A, a, b, c\n", "main.clme", "2");
        download("(make-downloader \"" + url + "\")");
        assertEquals("(1 nil)", Harness.eval("(let ((n 0)) (dolist (x (get-suites)) (when (equal (widget-property x :Widget-Id) \"62\")"
                + " (setf n (+ n 1)))) (list n (deletable-suite-p (find-suite 62))))").toString(), "updated in place, still protected");
    }
}
