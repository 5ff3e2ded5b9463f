package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Font abstraction.
 *
 */
public final class FontAttribute extends Attribute {
  /**
   * Default font.
   */
  public static final FontAttribute DEFAULT = new FontAttribute("default", Font.STYLE_PLAIN, 14);

  /**
   * Font face name.
   */
  private String face;

  /**
   * Font style.
   */
  private int styleFlags;

  /**
   * Font size.
   */
  private int size;
  
  /**
   * Font implementation.
   */
  private FontImpl fontImpl;

  /**
   * Font color.
   */
  private int color;
  
  /**
   * Color when focused.
   */
  private int focusColor;

  /**
   * Color when active.
   */
  private int activeColor;

  /**
   * Creates a font descriptor.
   * 
   * @param face face name
   * @param styleFlags style flags
   * @param size font size
   */
  private FontAttribute(String face, int styleFlags, int size) {
    // Private: instances come only from DEFAULT and createFrom.
    this.face = face;
    this.styleFlags = styleFlags;
    this.size = size;
    // The implementation is resolved once, here, from face, style and size.
    this.fontImpl = FontCache.getFont(face, styleFlags, size);
    // Black text, blue focus and red active, unless createFrom overrides them.
    this.color = 0x000000;
    this.focusColor = 0x0000CC;
    this.activeColor = 0xFF0000;
  }
  
  public final String getTypeName() {
    return "font";
  }

  /**
   * "height" and "baseline" can be read through getAttribute but are not listed here, as they come
   * from the implementation.
   */
  final void writeAttributes(ObjectList writer) {
    super.writeAttributes(writer);
    
    writer.addKey("face");
    writer.addKey("style");
    writer.addKey("weight");
    writer.addKey("size");
    writer.addKey("color");
    writer.addKey("focus-color");
    writer.addKey("active-color");
  }

  /**
   * Get the preferred focus color.
   * 
   * @return the color, 0xRRGGBB
   */
  public final int getFocusColor() {
    return this.focusColor;
  }

  /**
   * Get the font implementation.
   * 
   * @return the implementation
   */
  final FontImpl getFontImpl() {
    // The instance resolved through FontCache when this font was built.
    return this.fontImpl;
  }

  /**
   * Renders text using this font.
   * 
   * @param g graphics context
   * @param text text to draw
   * @param x x-position
   * @param y y-position
   * @param color text color, or -1 to use the font's color
   * @param paintFocus `true` to use the focus or active color
   * @param paintActive `true` to use the active color when focused
   */
  final void drawText(Graphics g, String text, int x, int y, int color, boolean paintFocus, boolean paintActive) {
    // Focus overrides an explicit color: a focused font uses focusColor, or activeColor when also
    // active; otherwise -1 selects the font's own color.
    g.setColor(!paintFocus ? ((color != -1) ? color : this.color) : (!paintActive ? this.focusColor : this.activeColor));
    // Anchor 0 goes to the implementation; in MIDP terms that is TOP | LEFT.
    fontImpl.drawString(g, text, x, y, 0);
  }

  /**
   * Reads a color value.
   * 
   * @param attributes attribute values
   * @param attrName attribute name
   * @param defaultColor default color if missing
   * @return the color (0xRRGGBB)
   */
  private static int getColorAttr(AttributeSource attributes, String attrName, int defaultColor) {
    String color;
    // A missing attribute returns the default unchanged, so a default of -1 passes through to mean
    // "not set".
    if ((color = attributes.getString(attrName, null)) == null) {
      return defaultColor;
    }
    return NinePatchImage.parseColor(color);
  }

  public final Object getAttribute(String name) {
    if (name.equals("face")) {
      return this.face;
    } else if (name.equals("style")) {
      // style reports only italic; bold is reported separately as weight, though both share one
      // flag set.
      return ((this.styleFlags & Font.STYLE_ITALIC) != 0) ? "italic" : "normal";
    } else if (name.equals("weight")) {
      return ((this.styleFlags & Font.STYLE_BOLD) != 0) ? "bold" : "normal";
    } else if (name.equals("size")) {
      // System faces report a named size; other faces report the plain number.
      return ArrayUtil.indexOf(ScreenFont.getFaces(), this.face) != -1 ? ScreenFont.sizeName(size) : Attribute.fromInt(size);
    } else if (name.equals("height")) {
      return Attribute.fromInt(fontImpl.getHeight());
    } else if (name.equals("baseline")) {
      return Attribute.fromInt(fontImpl.getBaseline());
    } else if (name.equals("color")) {
      return NinePatchImage.formatColor(this.color);
    } else if (name.equals("focus-color")) {
      return NinePatchImage.formatColor(this.focusColor);
    } else if (name.equals("active-color")) {
      return NinePatchImage.formatColor(this.activeColor);
    }
    // Names not handled here go to the base attribute.
    return super.getAttribute(name);
  }

  final Attribute createFrom(AttributeSource attributes) {
    // Absent attributes fall back to the default face and to "normal" style and weight.
    String face = attributes.getString("face", FontAttribute.DEFAULT.face);
    // Decides below whether size is read as a name or as a number.
    boolean isSystemFont = (ArrayUtil.indexOf(ScreenFont.getFaces(), face) != -1);

    int styleFlags;
    String style = attributes.getString("style", "normal");
    // style accepts only "italic" or "normal"; "bold" here is an error because bold belongs to
    // weight.
    if (style.equals("italic")) {
      styleFlags = Font.STYLE_ITALIC;
    } else if (style.equals("normal")) {
      styleFlags = Font.STYLE_PLAIN;
    } else {
      // Any value other than the two accepted words is rejected, not ignored.
      throw new IllegalArgumentException("Invalid font style (" + style + ")");
    }
    int weightFlags;
    String weight = attributes.getString("weight", "normal");
    // weight accepts only "bold" or "normal".
    if (weight.equals("bold")) {
      weightFlags = Font.STYLE_BOLD;
    } else if (weight.equals("normal")) {
      weightFlags = Font.STYLE_PLAIN;
    } else {
      throw new IllegalArgumentException("Invalid font weight (" + weight + ")");
    }
    
    int size;
    if (isSystemFont) {
      String sizeName;
      if ((sizeName = attributes.getString("size", null)) == null) {
        // A system face with no size gets 0.
        size = 0;
      } else {
        size = ScreenFont.parseSize(sizeName);
      }
    } else {
      // Custom faces take a numeric size, 14 if absent.
      size = attributes.getInt("size", 14);
    }
    
    FontAttribute font;
    // Font.STYLE_PLAIN is 0, so combining the two flags gives plain, italic, bold or bold italic.
    // The base attributes are loaded into the new font before any color is set.
    Attribute.loadAttributes(font =
        new FontAttribute(face, 
            styleFlags | weightFlags,
            size), attributes);
    
    int colorValue;
    // Colors cascade: a missing focus-color defaults to color, and a missing active-color to
    // focus-color. If only color is given, all three get it; if none is given, the constructor
    // defaults stay.
    if ((colorValue = getColorAttr(attributes, "color", -1)) != -1) {
      font.color = colorValue; 
    }
    // For example, with only focus-color given, color stays black and active-color takes the focus
    // color.
    if ((colorValue = getColorAttr(attributes, "focus-color", colorValue)) != -1) {
      font.focusColor = colorValue; 
    }
    if ((colorValue = getColorAttr(attributes, "active-color", colorValue)) != -1) {
      font.activeColor = colorValue; 
    }
    
    return font;
  }
}
