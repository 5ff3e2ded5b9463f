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
   * The column before the last read, so unread() can step back over a newline.
   */
  private int lastColumn;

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
    lastColumn = column;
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
    // Steps back over the last character read, and over the line it ended when it was a newline:
    // only a newline leaves the column at 1 after a read.
    if (column == 1) {
      lineNumber--;
    }
    column = lastColumn;
  }
}
