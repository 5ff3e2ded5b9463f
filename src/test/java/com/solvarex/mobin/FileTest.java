package com.solvarex.mobin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/** J20: the file builtins on the deployment folder (JSR-75) and on the record store. */
class FileTest {
    /**
     * The script reads the free variables srv and dir, so the caller must set both first. got is
     * reset to nil before each load, so the final got of "copied" can only come from the loaded
     * file.
     */
    private static final String SCRIPT = "(file-copy (concatenate srv \"/f.clme\") (concatenate dir \"/a.clme\"))\n"
            + "(file-copy (concatenate dir \"/a.clme\") (concatenate dir \"/b.clme\"))\n"
            + "(setf got nil)\n(load (concatenate dir \"/b.clme\"))\n"
            + "(save-values (concatenate dir \"/v.clme\") 'got)\n(setf got nil)\n"
            + "(load (concatenate dir \"/v.clme\") :external-format :cons)\n"
            + "(unpack-archive (concatenate srv \"/u.tar\") (concatenate dir \"/u\") nil)\n"
            + "(list got (> (available-size) 0) (>= (total-size) (available-size))\n"
            + "  (file-exist-p (concatenate dir \"/a.clme\")) (file-exist-p dir) (file-exist-p (concatenate dir \"/none\"))\n"
            + "  (sort (ls dir) 'string<) (sort (ls (concatenate dir \"/u\")) 'string<) (ls (concatenate dir \"/u/d\"))\n"
            + "  (file-delete (concatenate dir \"/a.clme\")) (file-exist-p (concatenate dir \"/a.clme\"))\n"
            + "  (file-delete (concatenate dir \"/u\")) (file-exist-p (concatenate dir \"/u/d/c.txt\")))";

    private static String run(String dir) throws Exception {
        Harness.eval("(defvar srv \"" + Harness.url("") + "\")");
        Harness.eval("(setf dir \"" + dir + "\")");
        return Harness.eval(SCRIPT).toString();
    }

    @Test
    void filesOnDeploymentFolderAndRecordStore() throws Exception {
        Harness.start();
        Harness.write(new File(Harness.SERVED, "f.clme"), "(setf got \"copied\")".getBytes("UTF-8"));
        Harness.write(new File(Harness.SERVED, "u.tar"), tar("t.txt", "x", "d/", null, "d/c.txt", "yz"));
        // A folder is listed with a trailing slash ("u/", "d/"). file-delete returns t and also
        // removes a folder's contents, so u/d/c.txt no longer exists afterwards.
        String expected = "(\"copied\" t t t t nil (\"a.clme\" \"b.clme\" \"u/\" \"v.clme\") (\"d/\" \"t.txt\") (\"c.txt\") t nil t nil)";
        assertEquals(expected, run("/share/f"));
        // b.clme holds (setf got "copied"); the first eleven characters are `(setf got "`, so
        // characters 11 to 17 are exactly "copied".
        assertEquals("copied", new String(java.nio.file.Files.readAllBytes(new File(Harness.FOLDER, "share/f/b.clme").toPath()), "UTF-8").substring(11, 17));

        // The record store is the program's provider where the platform names no private folder.
        File home = new File("target/mehome-rms").getAbsoluteFile();
        // Starts the child from an empty home so the record store holds only what this run writes.
        Harness.deleteTree(home);
        // The child prints one result per script, so out.get(2) is SCRIPT's result and out.get(3)
        // is the let form's. The let doubles "x" sixteen times, giving a name of 65536 characters.
        List<String> out = NetHttpTest.child(home, false, "(defvar srv \"" + Harness.url("") + "\")", "(setf dir \"/share/r\")", SCRIPT,
                // A name too long for the index fails the copy; it must not stay listed, nor stop later writes.
                "(let ((long \"x\")) (dotimes (i 16) (setf long (concatenate long long))) (setf long (concatenate dir \"/\" long))"
                + " (list (ignore-errors (file-copy (concatenate dir \"/b.clme\") long)) (file-exist-p long)"
                + " (ignore-errors (file-copy (concatenate dir \"/b.clme\") (concatenate dir \"/c.clme\")) (file-exist-p (concatenate dir \"/c.clme\")))))");
        assertEquals(expected, out.get(2));
        // The long copy yields nil under ignore-errors and leaves no file. The ignore-errors
        // around the later copy returns its last form, the t from file-exist-p on c.clme.
        assertEquals("(nil nil t)", out.get(3));
        // The record store's index is written under the emulator home, and no file-system folder
        // is created there.
        assertTrue(new File(home, ".microemulator/suite-null/Mobin#0.rs").isFile(), "the record store's index");
        assertFalse(new File(home, ".microemulator/filesystem").exists());
    }

    /** A tar of name/text pairs; a null text makes a folder entry. */
    private static byte[] tar(String... entries) throws IOException {
        // Each entry is a 512-byte header, then its data, then zero padding to the next 512 bytes.
        // The archive ends with two zero blocks of 512 bytes each.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < entries.length; i += 2) {
            // A null text gives empty data. Because of the final % 512, an empty entry gets no
            // padding, while "yz" gets (512 - 2) % 512 = 510 zero bytes.
            byte[] data = entries[i + 1] == null ? new byte[0] : entries[i + 1].getBytes("UTF-8"), h = new byte[512];
            String[] fields = {entries[i], Integer.toOctalString(data.length), "0"};
            int[] at = {0, 124, 136};
            // Writes the name at offset 0, the size in octal at 124 and "0" at 136. The length is
            // taken in characters, which matches the byte count only for ASCII names.
            for (int f = 0; f < 3; f++) System.arraycopy(fields[f].getBytes("UTF-8"), 0, h, at[f], fields[f].length());
            // Typeflag '5' marks a folder entry and '0' a regular file.
            h[156] = (byte) (entries[i + 1] == null ? '5' : '0');
            out.write(h);
            out.write(data);
            out.write(new byte[(512 - data.length % 512) % 512]);
        }
        out.write(new byte[1024]);
        return out.toByteArray();
    }
}
