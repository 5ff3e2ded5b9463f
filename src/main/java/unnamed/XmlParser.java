/*
 * Hand-written non-validating XML reader that pushes events to a NoOpListener: onStart, then
 * onStartTag, onText and onEndTag in document order, then onEnd. parse skips any leading
 * processing instructions, comments and a DOCTYPE, then hands the first element to readElement,
 * which recurses for children. Every character passes through expect, which keeps the line and
 * column used in error reports. Problems go to the handler's onError and parsing goes on after it
 * returns; only an exception from onError or the end of the stream stops it early.
 */
package unnamed;

import java.io.EOFException;
import java.io.InputStream;

public final class XmlParser {
    /**
     * Position in this array picks the replacement from readText's five-character string, so "lt"
     * at index 3 gives '<'.
     */
    private static final String[] entities = new String[] {
            "quot",
            "amp",
            "apos",
            "lt",
            "gt"
    };

    /**
     * Per-parse state set by parse; listener gets content events and handler gets errors, both
     * being the object passed to parse.
     */
    private NoOpListener listener = null;
    private NoOpListener handler = null;
    private IndexedStringMap attributes = null;

    /**
     * Position of the next character, both starting at 1; a newline resets column to 1 and
     * advances line.
     */
    private int line, column;

    public XmlParser() {
        attributes = new IndexedStringMap();
    }

    /**
     * Uses the caller's map, which parse clears before and after each run.
     */
    public XmlParser(IndexedStringMap attrs) {
        attributes = attrs;
    }

    /**
     * Reports through the handler instead of throwing, so parsing continues unless onError throws.
     */
    private void error(String message) throws ScriptParseException {
        handler.onError(new ScriptParseException(message, line, column));
    }

    /**
     * Expected -1 accepts any character; otherwise a mismatch is reported, but the character is
     * still consumed and returned.
     */
    private char expect(PushbackCharReader reader, int expected) throws EOFException,
        ScriptParseException {
        int ch;

        // End of the stream always ends the parse with EOFException, even in the middle of an
        // element.
        if ((ch = reader.read()) == -1)
            throw new EOFException("End of document");
        if (expected != -1) {
            if (ch != expected)
                error("Unexpected character '" + ((char) ch) + "'");
        }
        if (ch != '\n')
            column++;
        else {
            column = 1;
            line++;
        }
        return (char) ch;
    }

    private void unread(PushbackCharReader reader) {
        reader.unread();
        column--;
    }

    /**
     * Consumes spaces, tabs, carriage returns and newlines, then pushes back the first other
     * character so the caller reads it next.
     */
    private void skipWhitespace(PushbackCharReader reader) throws EOFException,
        ScriptParseException {
        while (" \t\r\n".indexOf(expect(reader, -1)) != -1) {
        }
        unread(reader);
    }

    /**
     * The stop character is pushed back, not consumed. With entity set, "&amp;" becomes '&' and
     * "&#x41;" becomes 'A'. A bad or unknown entity is reported and replaced by '?'.
     */
    private String readText(PushbackCharReader reader, String stopAt, boolean entity)
        throws EOFException, ScriptParseException {
        StringBuffer buffer = new StringBuffer();
        char ch;
        while (true) {
            ch = expect(reader, -1);
            if (stopAt.indexOf(ch) != -1) {
                unread(reader);
                return buffer.toString();
            }
            if (entity && ch == '&') {
                String esc;
                int id;
                // The entity name runs to the next ';' and is read raw, and expect then consumes
                // that ';'. For "&#65;" esc is "#65", parsed in base 10 to 'A'.
                if ((esc = readText(reader, ";", false)).startsWith("#")) {
                    try {
                        if (esc.startsWith("#x"))
                            ch = (char) Integer.parseInt(esc.substring(2), 16);
                        else
                            ch = (char) Integer.parseInt(esc.substring(1));
                    } catch (NumberFormatException nfe) {
                        // If onError returns, '?' stands in for the entity.
                        error("Invalid entity '&" + esc + ";'");
                        ch = '?';
                    }
                } else if ((id = ArrayUtil.indexOf(entities, esc)) != -1)
                    ch = "\"&'<>".charAt(id);
                else {
                    error("Undeclared entity '&" + esc + ";'");
                    ch = '?';
                }
                expect(reader, ';');
            }
            buffer.append(ch);
        }
    }

    /**
     * Reads one element after its '<' has been consumed, recursing into child elements. onStartTag
     * fires at the start tag and onEndTag at the end, also for empty-element tags.
     */
    private void readElement(PushbackCharReader reader) throws EOFException,
        ScriptParseException {
        String name, text, key, value;
        boolean leaf;

        // A tag name stops at whitespace, '/' or '>'.
        name = readText(reader, " \t\r\n/>", false);
        // With an empty name, expecting character 0 consumes the next character and reports it as
        // unexpected unless it is a NUL.
        if (name.length() == 0)
            expect(reader, 0);
        leaf = false;
        while (true) {
            char ch;

            skipWhitespace(reader);
            // '/' must be followed by '>', marking an empty-element tag that skips the content
            // loop.
            if ((ch = expect(reader, -1)) == '/') {
                expect(reader, '>');
                leaf = true;
                break;
            } else if (ch == '>') {
                break;
            }
            // Any other character starts an attribute, so it is pushed back before the key is
            // read.
            unread(reader);
            key = readText(reader, " \t\r\n=", false);
            if (key.length() == 0)
                expect(reader, 0);
            skipWhitespace(reader);
            expect(reader, '=');
            skipWhitespace(reader);
            // Only double-quoted values are accepted, and entities in them are decoded.
            expect(reader, '\"');
            value = readText(reader, "\"", true);
            expect(reader, '\"');
            try {
                // On a duplicate key, put has already replaced the earlier value; the exception
                // only reports it through onError and keeps the key from being listed twice in
                // keys.
                if (attributes.valuesByKey.put(key, value) != null)
                    throw new IllegalArgumentException("Duplicated attribute '" +
                            key + "'");
                attributes.keys.addElement(key);
            } catch (Exception e) {
                handler.onError(new ScriptParseException(e.getMessage(), line,
                                column, (byte) 0));
            }
        }
        listener.onStartTag(name, attributes);
        // Attributes are cleared right after onStartTag, so the handler must copy anything it
        // needs.
        attributes.clear();
        while (!leaf) {
            // Non-empty text before each '<' goes to onText, with entities decoded.
            text = readText(reader, "<", true);
            if (text.length() != 0)
                listener.onText(text);
            // readText stopped before '<', so this consumes it; the next character picks an end
            // tag, processing instruction, comment, CDATA section or child element.
            expect(reader, '<');
            switch (expect(reader, -1)) {
                case '/':
                    key = readText(reader, " \t\r\n>", false);
                    if (key.length() == 0)
                        expect(reader, 0);
                    // A mismatched end tag is reported but still closes this element.
                    if (!key.equals(name))
                        error("Unmatching end tag '</" + key + ">'");
                    skipWhitespace(reader);
                    expect(reader, '>');
                    leaf = true;
                    break;
                case '?':
                    // A processing instruction runs until '?' followed by '>'; a '?' followed by
                    // anything else keeps the loop reading.
                    do {
                        readText(reader, "?", false);
                        expect(reader, '?');
                    } while (expect(reader, -1) != '>');
                    break;
                case '!':
                    // '<!-' must continue with '-'; the comment then ends at the first two hyphens
                    // in a row, which must be followed by '>'.
                    if (expect(reader, -1) == '-') {
                        expect(reader, '-');
                        do {
                            readText(reader, "-", false);
                            expect(reader, '-');
                        } while (expect(reader, -1) != '-');
                        expect(reader, '>');
                    } else {
                        // Anything else after '<!' must spell "[CDATA[" exactly, character by
                        // character.
                        unread(reader);
                        text = "[CDATA[";
                        int length = text.length();
                        for (int i = 0; i < length; i++)
                            expect(reader, text.charAt(i));
                        StringBuffer buffer = new StringBuffer();
                        char ch;
                        // Collects raw text up to "]]>"; a lone ']' or "]]" followed by another
                        // character goes back into the buffer, so "a]b]]>" yields "a]b".
                        do {
                            buffer.append(readText(reader, "]", false));
                            expect(reader, ']');
                            if ((ch = expect(reader, -1)) != ']') {
                                buffer.append("]").append(ch);
                                continue;
                            }
                            if ((ch = expect(reader, -1)) != '>') {
                                buffer.append("]]").append(ch);
                                continue;
                            }
                            break;
                        } while (true);
                        // CDATA content goes to onText undecoded, even when empty.
                        listener.onText(buffer.toString());
                    }
                    break;
                default:
                    unread(reader);
                    readElement(reader);
                    break;
            }
        }
        listener.onEndTag(name);
    }

    /**
     * Synchronized because position, listeners and the attribute map live in fields shared by
     * every parse on this instance.
     */
    public final synchronized void parse(InputStream stream,
        NoOpListener handler) throws EOFException, ScriptParseException {
        PushbackCharReader reader;
        String key;

        reader = new PushbackCharReader(new Utf8InputReader(stream));
        listener = handler;
        this.handler = handler;
        line = 1;
        column = 1;
        try {
            attributes.clear();
            listener.onStart();
            // Prolog loop: processing instructions, comments and a DOCTYPE are skipped until the
            // first element.
            while (true) {
                skipWhitespace(reader);
                expect(reader, '<');
                switch (expect(reader, -1)) {
                    case '?':
                        do {
                            readText(reader, "?", false);
                            expect(reader, '?');
                        } while (expect(reader, -1) != '>');
                        break;
                    case '!':
                        if (expect(reader, -1) == '-') {
                            expect(reader, '-');
                            do {
                                readText(reader, "-", false);
                                expect(reader, '-');
                            } while (expect(reader, -1) != '-');
                            expect(reader, '>');
                        } else {
                            unread(reader);
                            key = readText(reader, " \t\r\n", false);
                            // Any '<!' other than a comment or DOCTYPE is reported, and the rest
                            // of it up to '>' is skipped either way.
                            if (!key.equals("DOCTYPE"))
                                error("Unexpected start tag '<!" + key + "'");
                            readText(reader, ">", false);
                            expect(reader, '>');
                        }
                        break;
                    // The first element is the root; once it closes, onEnd fires and parse returns
                    // without reading the rest of the stream.
                    default:
                        unread(reader);
                        readElement(reader);
                        listener.onEnd();
                        return;
                }
            }
        } finally {
            // Cleared even on failure, so a shared IndexedStringMap carries nothing into the next
            // parse.
            attributes.clear();
        }
    }
}
