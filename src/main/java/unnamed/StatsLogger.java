/*
 * Buffers statistics events as lines of session, time, widget, event code and values separated by
 * '|', saves them to /var/log/stats.log and posts them to STATS_SERVER_URL. Event "1" must come
 * first: it recovers saved lines, closes any unfinished earlier session found in
 * /var/log/stats.lock and writes a new session ID there. Event "2" ends the session and empties
 * the buffer. Logging holds fileLock and upload holds sendLock, so the two can overlap.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Handles statistics logging.
 *
 */
public final class StatsLogger {
    /**
     * Base URL for statistics upload.
     */
    private static final String serverUrl = App.getProperty("STATS_SERVER_URL");

    /**
     * Stores buffered statistics.
     */
    private static final StringBuffer buffer = new StringBuffer();

    /**
     * An ID that uniquely identifies the session.
     */
    private static int sessionId = -1;

    /**
     * Number of records stored in the file.
     */
    private static int savedCount = 0;

    /**
     * Number of recorded statistics.
     */
    private static int recordCount = 0;

    /**
     * Number of statistics records required to trigger upload.
     */
    private static int threshold = -1;

    private StatsLogger() {
    }

    /**
     * Allows upload to proceed.
     */
    public static void setThreshold() {
        // Until this runs, threshold stays -1 and upload sends nothing.
        threshold = 20;
    }

    /**
     * Dumps buffered statistics to a file.
     */
    private static void flushToFile() throws IOException {
        // The whole buffer, recovered lines included, is written, after which every record counts
        // as saved.
        if (recordCount > savedCount) {
            final LineWriter writer = ResourceLoader.openWriter("/var/log/stats.log", "UTF-8");
            writer.write(buffer.toString());
            writer.flush();
            writer.close();
            savedCount = recordCount;
        }
    }

    private static void appendRecord(final String widgetId, final String event, final String values) {
        // Any event before a session start throws here, and handleEvent passes it on since it
        // catches only IOException.
        if (sessionId == -1) {
            throw new IllegalStateException("Session not started");
        }
        // Session ID and time are hexadecimal, e.g. session 255 is written as ff.
        final String session = Integer.toString(sessionId, 16);
        final String time = Long.toString(App.currentTimeMillis(), 16);
        // The table is filled on first use; getPropertyOrDefault writes a known event name as its
        // code and any other event as given.
        if (codes.size() == 0) {
            codes.put("START_SESSION", "1");
            codes.put("END_SESSION", "2");
            codes.put("WIDGET_PREVIEW", "10");
            codes.put("WIDGET_OPEN", "11");
            codes.put("WIDGET_SECTION_VIEW", "12");
            codes.put("WIDGET_ADD", "13");
            codes.put("WIDGET_REMOVE", "14");
            codes.put("WIDGET_MOVE", "15");
            codes.put("WIDGET_PREVIEW_UPDATE", "16");
            codes.put("ADVERT_VIEW", "20");
            codes.put("ADVERT_CLICK", "21");
            codes.put("INTERNAL_ERROR", "98");
            codes.put("SERVER_ERROR", "99");
        }
        buffer.append(session).append('|').append(time).append('|').append(widgetId).append('|').append(
            codes.getPropertyOrDefault(event, event)).append('|').append(values != null ? values : "").append("\n");
        ++recordCount;
    }

    /**
     * A map that contains numeric IDs in place of event names.
     */
    private static final PropertyTable codes = new PropertyTable((byte) 0);

    public static void logEvent(final String event) {
        synchronized (fileLock) {
            handleEvent(event, null);
        }
    }

    public static void logEventWithValue(final String event, final String values) {
        synchronized (fileLock) {
            // A '|' in a value would start a new field, so it becomes a space.
            handleEvent(event, values.replace('|', ' '));
        }
    }

    public static void logEventWithValues(final String event, final String[] values) {
        synchronized (fileLock) {
            // Changes the caller's array in place; the joined values then fill several '|' fields.
            for (int i = 0; i < values.length; i++) {
                values[i] = values[i].replace('|', ' ');
            }
            handleEvent(event, NinePatchImage.join(values, "|"));
        }
    }

    private static void handleEvent(final String event, final String values) {
        try {
            if (event.equals("1")) {
                // a new session started, try to recover logs
                savedCount = 0;
                // Lines saved by an earlier run rejoin the buffer, counted both as recorded and as
                // saved.
                if (ResourceLoader.exists("/var/log/stats.log")) {
                    final LineReader reader = ResourceLoader.openReader("/var/log/stats.log", "UTF-8");
                    String line;
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line).append("\n");
                        ++savedCount;
                        ++recordCount;
                    }
                    reader.close();
                }
                // read or generate new session ID, report if the previous session was not terminated properly
                if (sessionId != -1) {
                    throw new IllegalStateException("Session already started");
                }
                // A leftover lock means the previous session never logged "2": its ID is read back
                // so an end record can be written for it before a new ID replaces it.
                if (ResourceLoader.exists("/var/log/stats.lock")) {
                    Log.warn("Application was not closed properly");
                    final DataInputStream stream = new DataInputStream(ResourceLoader.openInput("/var/log/stats.lock"));
                    sessionId = stream.readInt();
                    stream.close();
                    appendRecord("0", "2", "-1");
                }
                final DataOutputStream stream = new DataOutputStream(ResourceLoader.openOutput("/var/log/stats.lock", false));
                stream.writeInt(sessionId = UniqueTime.nextSeconds());
                stream.close();
            }
            // get current widget ID
            final WidgetSuite currentSuite = WidgetRegistry.getInstance().getCurrentSuite();
            final String currentWidget = currentSuite != null
                    ? currentSuite.getProperty("Widget-Id")
                    : "0";
            appendRecord(currentWidget, event, values);
            if (event.equals("1")) {
                flushToFile();
            }
            if (event.equals("2")) {
                // The end record was appended above while the session was still set, as
                // appendRecord throws without one; only then are the lock and ID cleared.
                if (sessionId != -1) {
                    ResourceLoader.delete("/var/log/stats.lock");
                    sessionId = -1;
                }
                flushToFile();
                buffer.setLength(0);
                recordCount = 0;
            }
        } catch (final IOException e) {
            Log.error(e);
        }
    }

    private static final Object fileLock = new Object();
    private static final Object sendLock = new Object();

    public static void upload() {
        if (serverUrl == null) {
            return;
        }
        synchronized (sendLock) {
            try {
                // Nothing is sent until setThreshold has run and at least 20 records are buffered.
                if (threshold != -1 && recordCount >= threshold) {
                    // Text and count are captured first, so records logged during the post
                    // survive: only the sent prefix and count are removed. A failed post leaves
                    // everything in place.
                    final String data = buffer.toString();
                    final int count = recordCount;
                    HttpClient.post(null, serverUrl, data, "text/plain", "UTF-8").close();
                    if (savedCount != 0) {
                        ResourceLoader.delete("/var/log/stats.log");
                        savedCount = 0;
                    }
                    buffer.delete(0, data.length());
                    recordCount -= count;
                }
            } catch (final IOException e) {
                Log.error(e);
            }
        }
    }

    /**
     * Reports that some statistics data has not been stored.
     */
    public static void reportLost() {
        // Logs how many records never reached the file, with the whole buffer.
        if (recordCount > savedCount) {
            Log.warn((recordCount - savedCount) + " stat(s) have been lost:\n" + buffer);
        }
    }
}
