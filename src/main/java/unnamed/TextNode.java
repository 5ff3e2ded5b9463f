/*
 * Displays a string as wrapped lines with a font, colour, case transform, decoration, optional
 * line limit and optional no-wrap mode, set through setAttribute or copied from an attribute
 * source by createFrom. layoutContent runs wrapText on the transformed text to fill the lines
 * vector and size the content, and paintContent draws only from that vector, so layout must run
 * after each text change before painting shows it. computeWidth and computeHeight run the same
 * wrapping without storing lines, only to measure.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Component to display text.
 */
public final class TextNode extends UiComponent {
    private String text;
    private Vector lines;
    FontAttribute font;
    /**
     * -1 means no colour was set; getAttribute then reports "-1".
     */
    private int color;
    /**
     * 0 none, 1 capitalize, 2 uppercase, 3 lowercase, as mapped by parseTransform.
     */
    private int transform;
    /**
     * 0 none, 1 underline, 2 overline, 3 line-through, 4 blink, as mapped by parseDecoration.
     */
    private int decoration;
    /**
     * -1 means no line limit.
     */
    private int maxLines;
    /**
     * Inverse of the nowrap attribute.
     */
    private boolean wrap;

    /**
     * lines stays null while there is no text. It is created by the first non-null setLabel.
     */
    public TextNode(String value) {
        text = value;
        lines = value != null ? new Vector(1) : null;
        font = FontAttribute.DEFAULT;
        color = -1;
        transform = 0;
        decoration = 0;
        maxLines = -1;
        wrap = true;
    }

    public final String getTypeName() {
        return "text";
    }

    /**
     * Adds this component's attribute names after those of the superclass.
     */
    final void writeAttributes(ObjectList names) {
        super.writeAttributes(names);
        names.addKey("text");
        names.addKey("font");
        names.addKey("color");
        names.addKey("transform");
        names.addKey("decoration");
        names.addKey("max-lines");
        names.addKey("nowrap");
    }

    /**
     * Set the text.
     *
     * @param value Text
     */
    public final void setLabel(String value) {
        // Once lines exists it is reused and emptied here, even when value is null, and stays
        // empty until layoutContent wraps the new text, so paintContent draws nothing in between.
        text = value;
        if (lines == null) {
            lines = value != null ? new Vector(1) : null;
        } else {
            lines.removeAllElements();
        }

    }

    /**
     * Get the text.
     *
     * @return String
     */
    public final String getLabel() {
        return text;
    }

    protected final boolean computeFlag(boolean value) {
        return false;
    }

    /**
     * Splits str into lines no wider than width by summing the font's character widths, stores
     * them in result when it is not null, and returns the line count; height is not used. A break
     * falls after the line's last space, tab, carriage return or hyphen when there is one. For
     * example with 5-pixel characters and width 20, "ab cd" overflows at 'd' (25), breaks after
     * the space at index 2 and gives ranges 0 to 3 and 3 to 5, so 2 lines.
     */
    private int wrapText(String str, Vector result, int width, int height) {
        // Without wrapping the whole string is one line, however wide.
        if (!wrap) {
            if (result != null) {
                result.removeAllElements();
                result.addElement(str);
            }

            return 1;
        } else {
            FontImpl metrics = font.getFontImpl();
            int length = str.length();
            int lineStart = 0;
            int pos = 0;
            int lineWidth = 0;
            int breakPos = -1;
            if (result != null) {
                result.removeAllElements();
            }

            int lineCount = 0;
            while (pos < length) {
                char ch = str.charAt(pos);
                // A newline ends the line; the range passed on includes it and the next line
                // starts after it.
                if (ch == '\n') {
                    ++pos;
                } else {
                    if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '-') {
                        breakPos = pos;
                    }

                    lineWidth += metrics.charWidth(ch);
                    // A line always takes its first character even when that alone is wider than
                    // width, so pos always advances.
                    if (lineStart == pos || lineWidth <= width) {
                        ++pos;
                        continue;
                    }

                    // break after the last space or hyphen of the line, if any
                    if (breakPos != -1 && breakPos < pos) {
                        pos = breakPos + 1;
                    }
                }

                // Without a usable break point the line ends just before the overflowing
                // character, which starts the next line.
                if (result != null) {
                    NinePatchImage.addLine(result, str, lineStart, pos);
                }

                ++lineCount;
                // On reaching maxLines the rest of the text is dropped and the last stored line is
                // shortened from its end until it plus "..." fits in width; without a result
                // vector only the count is returned.
                if (maxLines != -1 && lineCount >= maxLines) {
                    if (result != null) {
                        String last = (String)result.lastElement();
                        int lastLength = last.length();
                        int lastWidth = metrics.stringWidth(last + "...");
                        char removed;
                        // lastWidth is lowered by each removed character's width rather than
                        // remeasured.
                        for(; lastLength > 0 && lastWidth > width;
                                lastLength--, lastWidth -= metrics.charWidth(removed)) {
                            removed = last.charAt(lastLength - 1);
                            last = last.substring(0, lastLength - 1);
                        }

                        result.setElementAt(last + "...", lineCount - 1);
                    }

                    return lineCount;
                }

                lineStart = pos;
                lineWidth = 0;
                breakPos = -1;
            }

            // The tail after the last break is always one more line, so an empty string, or text
            // ending in a newline, adds an empty line.
            if (result != null) {
                NinePatchImage.addLine(result, str, lineStart, length);
            }

            ++lineCount;
            return lineCount;
        }
    }

    /**
     * Vertical gives the wrapped line count for width times the font height; horizontal gives the
     * one-line string width only when wrapping is off, and 0 otherwise. With no text, one line's
     * height or 0.
     */
    protected final int computeWidth(int width, int height, boolean vertical) {
        if (text == null) {
            return vertical ? font.getFontImpl().getHeight() : 0;
        } else if (vertical) {
            return wrapText(applyTransform(text), (Vector)null, width, height)
                    * font.getFontImpl().getHeight();
        } else {
            return !wrap ? font.getFontImpl().stringWidth(applyTransform(text)) : 0;
        }
    }

    /**
     * Vertical matches computeWidth; otherwise it is the one-line width of the transformed text
     * whether or not wrapping is on.
     */
    protected final int computeHeight(int width, int height, boolean vertical) {
        if (text == null) {
            return vertical ? font.getFontImpl().getHeight() : 0;
        } else {
            return vertical
                    ? wrapText(applyTransform(text), (Vector)null, width, height)
                    * font.getFontImpl().getHeight() : font.getFontImpl()
                    .stringWidth(applyTransform(text));
        }
    }

    /**
     * Reads from lines, so it is valid only after layoutContent has filled them.
     */
    private int getLineWidth(int index) {
        String line = (String)lines.elementAt(index);
        return font.getFontImpl().stringWidth(line);
    }

    final int getCacheMask() {
        return 2147418112;
    }

    /**
     * One line gives that line's own width, more lines take the whole width, and height is lines
     * times font height: three lines in width 100 with a 12-pixel font give 100 by 36. No text
     * gives 0 by one line height.
     */
    protected final void layoutContent(Size size, int width, int height) {
        int contentWidth = 0;
        int contentHeight = font.getFontImpl().getHeight();
        if (text != null) {
            int lineCount = wrapText(applyTransform(text), lines, width, height);
            contentWidth = lineCount == 1 ? getLineWidth(0) : width;
            contentHeight *= lineCount;
        }

        size.set(contentWidth, contentHeight);
    }

    /**
     * Capitalize upper-cases the first character and each one after a space, tab, carriage return
     * or newline, so "hello world" becomes "Hello World"; the other modes change the case of the
     * whole string.
     */
    private String applyTransform(String value) {
        StringBuffer buffer;
        switch (transform) {
            case 0:
            default:
                return value;
            case 1:
                char previous = '\n';
                buffer = new StringBuffer(value);
                int length = value.length();

                for(int i = 0; i < length; ++i) {
                    char ch = buffer.charAt(i);
                    if (" \t\r\n".indexOf(previous) != -1) {
                        buffer.setCharAt(i, Character.toUpperCase(ch));
                    }

                    previous = ch;
                }

                value = buffer.toString();
                break;
            case 2:
                value = value.toUpperCase();
                break;
            case 3:
                value = value.toLowerCase();
        }

        return value;
    }

    /**
     * Draws the lines stored by the last layoutContent, one font height apart from y. Blink text
     * is drawn only in the first 800 ms of each second of the system clock. A focused component
     * draws as pressed while a key is down.
     */
    protected final void paintContent(Graphics g, int x, int y, int width, int height) {
        if (text != null) {
            if (decoration != 4 ||
                    System.currentTimeMillis() % 1000L < 800L) {
                int lineOffset = -1;
                FontImpl metrics = font.getFontImpl();
                // lineOffset is the decoration line's distance from the line top: underline one
                // pixel below the baseline, overline at the top, line-through at the midline; -1
                // means none.
                switch (decoration) {
                    case 1:
                        lineOffset = metrics.getBaseline() + 1;
                        break;
                    case 2:
                        lineOffset = 0;
                        break;
                    case 3:
                        lineOffset = metrics.getMidline();
                }

                int clipY = UiComponent.getClipY();
                int clipHeight = UiComponent.getClipHeight();
                int alignment = getAlignment();
                boolean focused = hasFocus();
                boolean pressed = focused && isKeyDown();
                int lineHeight = metrics.getHeight();
                int count = lines.size();

                for(int i = 0; i < count; ++i) {
                    // Lines wholly outside the vertical clip are not drawn, but y still advances
                    // past them.
                    if (y + lineHeight > clipY &&
                            y < clipY + clipHeight) {
                        String line = (String)lines.elementAt(i);
                        int offset;
                        // Alignment bit 1 centres the line within width, bit 8 right-aligns it,
                        // otherwise it starts at x.
                        if ((alignment & 1) != 0) {
                            offset = (width - getLineWidth(i)) / 2;
                        } else if ((alignment & 8) != 0) {
                            offset = width - getLineWidth(i);
                        } else {
                            offset = 0;
                        }

                        font.drawText(g, line, x + offset, y,
                                color, focused, pressed);
                        // Empty lines get no decoration line.
                        if (lineOffset != -1 &&
                                getLineWidth(i) != 0) {
                            g.drawLine(x + offset,
                                    y + lineOffset,
                                    x + offset
                                            + getLineWidth(i) - 1,
                                    y + lineOffset);
                        }
                    }

                    y += lineHeight;
                }

            }
        }
    }

    /**
     * Names match the strings getAttribute returns; any other value throws
     * IllegalArgumentException.
     */
    private static int parseTransform(String value) {
        if (value.equals("none")) {
            return 0;
        } else if (value.equals("capitalize")) {
            return 1;
        } else if (value.equals("uppercase")) {
            return 2;
        } else if (value.equals("lowercase")) {
            return 3;
        } else {
            throw new IllegalArgumentException(
                    "Invalid text transformation (" + value + ")");
        }
    }

    /**
     * Names match the strings getAttribute returns; any other value throws
     * IllegalArgumentException.
     */
    private static int parseDecoration(String value) {
        if (value.equals("none")) {
            return 0;
        } else if (value.equals("underline")) {
            return 1;
        } else if (value.equals("overline")) {
            return 2;
        } else if (value.equals("line-through")) {
            return 3;
        } else if (value.equals("blink")) {
            return 4;
        } else {
            throw new IllegalArgumentException(
                    "Invalid text decoration (" + value + ")");
        }
    }

    /**
     * Each value is cast to the type its attribute needs, so a wrong type throws
     * ClassCastException; unknown names go to the superclass.
     */
    public final void setAttribute(String name, Object value) {
        if (name.equals("text")) {
            setLabel((String)value);
        } else if (name.equals("font")) {
            font = (FontAttribute)value;
        } else if (name.equals("color")) {
            color = NinePatchImage.parseColor((String)value);
        } else if (name.equals("transform")) {
            transform = parseTransform((String)value);
        } else if (name.equals("decoration")) {
            decoration = parseDecoration((String)value);
        } else if (name.equals("max-lines")) {
            maxLines = Attribute.toInt(value);
        } else if (name.equals("nowrap")) {
            wrap = !Attribute.toBoolean(value);
        } else {
            super.setAttribute(name, value);
        }

    }

    /**
     * An unknown transform or decoration code reads back as "none".
     */
    public final Object getAttribute(String name) {
        if (name.equals("text")) {
            return text;
        } else if (name.equals("font")) {
            return font;
        } else if (name.equals("color")) {
            return color != -1 ? NinePatchImage.formatColor(color) : "-1";
        } else if (name.equals("transform")) {
            switch (transform) {
                case 0:
                default:
                    return "none";
                case 1:
                    return "capitalize";
                case 2:
                    return "uppercase";
                case 3:
                    return "lowercase";
            }
        } else if (name.equals("decoration")) {
            switch (decoration) {
                case 0:
                    return "none";
                case 1:
                    return "underline";
                case 2:
                    return "overline";
                case 3:
                    return "line-through";
                case 4:
                    return "blink";
                default:
                    return "none";
            }
        } else if (name.equals("max-lines")) {
            return Attribute.fromInt(maxLines);
        } else {
            return name.equals("nowrap")
                    ? Attribute.fromBoolean(!wrap)
                    : super.getAttribute(name);
        }
    }

    /**
     * Builds a new node rather than changing this one: superclass attributes are applied first,
     * then each own attribute only when it differs from its default. Colour, transform and
     * decoration strings go through the same parsers as setAttribute, so invalid names throw.
     */
    final Attribute createFrom(AttributeSource attributes) {
        String value = attributes.getString("text", null);
        TextNode node;
        UiComponent.applyAttributes(node = new TextNode(value), attributes);
        FontAttribute nodeFont;
        if ((nodeFont = (FontAttribute)attributes.getReference("font", null)) != null) {
            node.font = nodeFont;
        }

        String str;
        int parsed = (str =
                attributes.getString("color", null)) == null ? -1 :
                NinePatchImage.parseColor(str);
        if (parsed != -1) {
            node.color = parsed;
        }

        parsed = (str = attributes.getString("transform", null)) == null ? 0 : parseTransform(str);
        if (parsed != 0) {
            node.transform = parsed;
        }

        parsed = (str = attributes.getString("decoration", null)) == null ? 0 :
                parseDecoration(str);
        if (parsed != 0) {
            node.decoration = parsed;
        }

        if ((parsed = attributes.getInt("max-lines", -1)) != -1) {
            node.maxLines = parsed;
        }

        if (attributes.getBoolean("nowrap", false)) {
            node.wrap = false;
        }

        return node;
    }
}
