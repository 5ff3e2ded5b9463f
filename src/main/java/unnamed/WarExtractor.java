/*
 * Reads the first byte to choose the format, then wraps the stream so that byte is replayed before
 * the rest. Each non-directory entry is copied to the folder under its name in 1 KB chunks.
 * Progress is reported after each entry under the application's thread lock, and cancelled is
 * checked only between entries.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unpacks an archive into a folder: a record stream when the first byte is 0 (the high byte of
 * its entry count), a tar archive otherwise.
 */
final class WarExtractor {
    /**
     * Set from another thread to stop after the current entry.
     */
    boolean cancelled;

    void extract(InputStream in, int size, String folder, ProgressCallback progress)
            throws IOException {
        if (!folder.endsWith("/")) folder += "/";
        final int first = in.read();
        InputStream all = new DelegatingInputStream(in) {
            // The peeked byte: -2 once it has been replayed, -1 if the stream was empty.
            private int held = first;

            public int read() throws IOException {
                int b = held;
                held = -2;
                return b != -2 ? b : wrapped.read();
            }

            public int read(byte[] buf, int off, int len) throws IOException {
                // Once the held byte is used, reads pass straight through. Until then a bulk read
                // returns only that one byte.
                if (held == -2 || len == 0) return wrapped.read(buf, off, len);
                if (held == -1) return -1;
                buf[off] = (byte) read();
                return 1;
            }
        };
        TarInputStream archive = first == 0 ? new RecordStreamReader(all) : new TarInputStream(all);
        byte[] buffer = new byte[1024];
        int bytesDone = 0;
        int filesDone = 0;
        ArchiveEntry entry;
        while (!cancelled && (entry = archive.getNextEntry()) != null) {
            if (!entry.directory) {
                OutputStream out = ResourceLoader.openOutput(folder + entry.name, false);
                try {
                    int n;
                    while ((n = archive.read(buffer, 0, buffer.length)) != -1) {
                        out.write(buffer, 0, n);
                        bytesDone += n;
                    }
                } finally {
                    out.close();
                }
                filesDone++;
            }
            // Reported for directory entries too, with running byte and file totals against the
            // caller's size.
            if (progress != null) {
                App.setThreadLock(true);
                try {
                    progress.reportProgress(bytesDone, size, filesDone);
                } finally {
                    App.setThreadLock(false);
                }
            }
        }
    }
}
