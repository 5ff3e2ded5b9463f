package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Describes scroll bar style.
 *
 */
public final class ScrollbarElement extends Attribute {
  /**
   * Default style.
   */
  private static final Style emptyBar = new Style();
  
  /**
   * No style.
   */
  public static final ScrollbarElement NONE = new ScrollbarElement(null, null, null, null);
  
  /**
   * Vertical scroll bar style.
   */
  private Style vBar;
  
  /**
   * Horizontal scroll bar style.
   */
  private Style hBar;
  
  /**
   * Vertical scroller style.
   */
  private Style vCursor;
  
  /**
   * Horizontal scroller style.
   */
  private Style hCursor;
  
  /**
   * Derived sizes: a vertical bar is as wide as the wider of bar and cursor and as tall as both
   * stacked; a horizontal bar is the reverse.
   */
  private int vWidth, vHeight, hWidth, hHeight;
  
  /**
   * Creates a scroll bar style definition.
   * 
   * @param vBar vertical bar style
   * @param hBar horizontal bar style
   * @param vCursor vertical scroller style
   * @param hCursor horizontal scroller style
   */
  private ScrollbarElement(Style vBar, Style hBar, Style vCursor, Style hCursor) {
    // Null styles become one shared empty style, so getBar never returns null.
    this.vBar = vBar != null ? vBar : emptyBar;
    this.hBar = hBar != null ? hBar : emptyBar;
    this.vCursor = vCursor != null ? vCursor : emptyBar;
    this.hCursor = hCursor != null ? hCursor : emptyBar;

    // Spacing widths of 4 for the bar and 6 for the cursor give vWidth 6; spacing heights of 2 and
    // 3 give vHeight 5.
    this.vWidth = Math.max(this.vBar.getHorizontalInsets(), this.vCursor.getHorizontalInsets());
    this.vHeight = this.vBar.getVerticalInsets() + this.vCursor.getVerticalInsets();
    this.hWidth = this.hBar.getHorizontalInsets() + this.hCursor.getHorizontalInsets();
    this.hHeight = Math.max(this.hBar.getVerticalInsets(), this.hCursor.getVerticalInsets());
  }

  public final String getTypeName() {
    return "scrollbar";
  }

  final void writeAttributes(ObjectList writer) {
    super.writeAttributes(writer);
    
    // These keys match the names that getAttribute answers.
    writer.addKey("vbar");
    writer.addKey("hbar");
    writer.addKey("vcursor");
    writer.addKey("hcursor");
  }

  /**
   * Get style of bar.
   * 
   * @param vertical `true` if vertical bar
   * @return bar style
   */
  public final Style getBar(boolean vertical) {
    return vertical ? this.vBar : this.hBar;
  }

  /**
   * Get size of a bar.
   * 
   * @param vertical `true` if vertical bar
   * @return bar size
   */
  final int getWidth(boolean vertical) {
    return vertical ? this.vWidth : this.hWidth;
  }

  /**
   * Get size of a bar.
   * 
   * @param vertical `true` if vertical bar
   * @return bar size
   */
  final int getHeight(boolean vertical) {
    return vertical ? this.vHeight : this.hHeight;
  }

  /**
   * Paints the scrollbar.
   * 
   * @param g graphics object
   * @param x bounds x-position
   * @param y bounds y-position
   * @param width bounds width
   * @param height bounds height
   * @param location position in bar
   * @param size scroll size
   * @param vertical `true` for vertical orientation
   */
  final void paintScrollbar(Graphics g, int x, int y, int width, int height, int location, int size, boolean vertical) {
    // draw scroller
    if (vertical) {
      // The vertical bar is drawn right after the bounds: x is moved by the bounds width and
      // reused for the cursor.
      vBar.paintBackground(g, x += width, y, vWidth, height);
      vCursor.paintBackground(g, x, y + vBar.getContentOffsetY() + location, vWidth, size);
    } else {
      // The horizontal bar is drawn below the bounds: y is moved by the bounds height and reused
      // for the cursor.
      hBar.paintBackground(g, x, y += height, width, hHeight);
      hCursor.paintBackground(g, x + hBar.getContentOffsetX() + location, y, size, hHeight);
    }
  }

  public final Object getAttribute(String name) {
    if (name.equals("vbar")) {
      return vBar;
    } else if (name.equals("hbar")) {
      return hBar;
    } else if (name.equals("vcursor")) {
      return vCursor;
    } else if (name.equals("hcursor")) {
      return hCursor;
    }
    return super.getAttribute(name);
  }

  final Attribute createFrom(AttributeSource attributes) {
    ScrollbarElement sbElement;
    // Absent styles arrive as null and are replaced by the empty style, the same way NONE is
    // built.
    Attribute.loadAttributes(sbElement =
        new ScrollbarElement(
            (Style)attributes.getReference("vbar", null),
            (Style)attributes.getReference("hbar", null),
            (Style)attributes.getReference("vcursor", null),
            (Style)attributes.getReference("hcursor", null)), attributes);
    return sbElement;
  }
}
