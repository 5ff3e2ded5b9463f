package unnamed;

/**
 * Wraps a `PushbackCharReader` in order to track line and
 * column information.
 *
 */
final class LineTrackingReader {
  /**
   * Delegate reader.
   */
  PushbackCharReader reader;

  /**
   * Current line.
   */
  int lineNumber = 1;

  /**
   * Current column.
   */
  int column = 1;

  /**
   * Creates a new `LineTrackingReader`.
   * 
   * @param delegate underlying reader
   */
  public LineTrackingReader(PushbackCharReader delegate) {
    this.reader = delegate;
  }

  public final int read() {
    int c;
    // column holds the position of the next character: after a newline it is 1. Reading "ab" from
    // the start leaves it at 3.
    if ((c = reader.read()) != '\n') {
      column++;
    } else {
      column = 1;
      lineNumber++;
    }
    return c;
  }

  public final void unread() {
    reader.unread();
    // Only the column is stepped back; the line count is left as it is.
    column--;
  }
}
