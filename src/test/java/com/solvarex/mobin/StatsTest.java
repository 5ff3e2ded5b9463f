/*
 * Checks statistics logging through the harness server's recorded posts. Each record begins with
 * the session id, read as the first int of stats.lock and printed in hex. Records wait in
 * stats.log until send-stats posts them, which it does only once 20 are waiting, so flush logs 20
 * fillers first. The helper posted gathers every /stats body sent so far, so other tests, such as
 * the suite test, can check their events.
 */
package com.solvarex.mobin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StatsTest {
    /** The bodies posted to the stats URL so far, joined. */
    static String posted() {
        StringBuilder b = new StringBuilder();
        // Each post is recorded as "path body". The prefix "/stats " is 7 characters, so
        // substring(7) leaves the body, and iteration runs over the array taken by toArray.
        for (Object p : Harness.server.posts.toArray())
            if (p.toString().startsWith("/stats ")) b.append(p.toString().substring(7));
        return b.toString();
    }

    /** Logs enough filler records that send-stats posts everything waiting. */
    static void flush() throws Exception {
        Harness.eval("(dotimes (i 20) (log-stat \"filler\")) (send-stats)");
    }

    /** J22: the start event kept in /var/log/stats.log, log-stat records posted by send-stats once 20 wait. */
    @Test
    void logsKeepsAndSendsRecords() throws Exception {
        Harness.start();
        DataInputStream lock = new DataInputStream(new FileInputStream(new File(Harness.FOLDER, "var/log/stats.lock")));
        String session = Integer.toHexString(lock.readInt());
        lock.close();
        File log = new File(Harness.FOLDER, "var/log/stats.log");
        // This matches a start record, session|hex|0|1|, on a line of its own anywhere in the
        // text.
        String start = "(?s).*(^|\n)" + session + "\\|[0-9a-f]+\\|0\\|1\\|\n.*";
        // If the start record was already posted, the file is no longer expected to hold it, so
        // the check is skipped.
        if (posted().isEmpty()) assertTrue(new String(Files.readAllBytes(log.toPath())).matches(start), "kept until sent");
        flush();
        assertTrue(posted().matches(start), posted());
        assertFalse(log.exists(), "sent records leave the file");

        int before = Harness.server.posts.size();
        // This single record stays below the 20-record threshold, so the send-stats call below
        // posts nothing.
        Harness.eval("(log-stat \"WIDGET_OPEN\" \"a|b\" 7)");
        Harness.eval("(send-stats)");
        assertEquals(before, Harness.server.posts.size(), "one record waiting: nothing sent");
        // Nineteen more records make 20 waiting, so one post carries all 20 lines, from
        // WIDGET_OPEN to v18.
        Harness.eval("(dotimes (i 19) (log-stat \"mine\" (concatenate \"v\" i)))");
        Harness.eval("(send-stats)");
        String[] lines = Harness.server.posts.lastElement().toString().substring(7).split("\n");
        assertEquals(20, lines.length);
        // WIDGET_OPEN is written as 11, and the "|" inside "a|b" comes out as a space, so it
        // cannot split a field.
        assertTrue(lines[0].matches(session + "\\|[0-9a-f]+\\|0\\|11\\|a b\\|7"), lines[0]);
        assertTrue(lines[19].matches(session + "\\|[0-9a-f]+\\|0\\|mine\\|v18"), lines[19]);
    }
}
