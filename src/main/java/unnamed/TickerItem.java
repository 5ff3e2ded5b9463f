/*
 * Scrolls its text one line at a time from the right edge to the left, with the position taken
 * from the clock (4 pixels every 250 ms) rather than from stored state. layoutContent measures
 * each line and sums the scroll length, one line width plus the box width per line. paintContent
 * relies on those values from layout and picks the line and offset for the current time. text and
 * font can be set as attributes, and current reports the line last shown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TickerItem extends UiComponent   {

    private String[] lines;
    private int[] lineWidths;
    private FontAttribute font;
    private int totalWidth;
    private int currentIndex;

    public final String getTypeName() {return "ticker";}
    /** Adds the names of this ticker's attributes to the given list. */
    final void writeAttributes(ObjectList names)
    {
        super.writeAttributes(names);
        names.addKey("text");
        names.addKey("font");
    }
    public TickerItem(String text) {
        setText(text);
        font = FontAttribute.DEFAULT;
    }
    public final void setLabel(String text) {
        setText(text);
    }
    public final String getLabel() {return joinText();}
    private void setText(String text)
    {
        // Null text leaves lines and lineWidths null, so nothing is measured or painted; other
        // text is split on newlines, and one line is shown at a time.
        lines = text != null ? NinePatchImage.split(text, '\n') : null;
        lineWidths = text != null ? new int[lines.length] : null;
    }
    private String joinText()
    {
        // A ticker made without text has no lines, as setText leaves them.
        return lines != null ? NinePatchImage.join(lines, "\n") : null;
    }

    protected final boolean computeFlag(boolean hint)
    {
        return hint ? false : true;
    }
    protected final int computeWidth(int w, int h, boolean hint)
    {
        return hint ? font.getFontImpl().getHeight() : 0;
    }

    protected final int computeHeight(int w, int h, boolean hint)
    {
        return hint ? font.getFontImpl().getHeight() : w;
    }
    final int getCacheMask() {
        return 2147418112;
    }

    public final int getClipMode()
    {
        return -1;
    }

    protected final void layoutContent(Size size, int w, int h)
    {
        if (lines != null) {
            int lw;
            totalWidth = 0;
            for (int i = 0; i < lines.length; ++i) {
                lw = font.getFontImpl().stringWidth(lines[i]);
                lineWidths[i] = lw;
                // Each line scrolls its own width plus the box width, so it fully enters and fully
                // leaves: widths 30 and 50 in a 100-wide box give totalWidth 280.
                totalWidth += lw + w;
            }
            currentIndex = 0;
        }
        size.width = w;
        // The height is one text line, whatever the line count.
        size.height = font.getFontImpl().getHeight();
    }

    protected final void paintContent(Graphics g, int x, int y, int boxWidth, int boxHeight)
    {
        if (lines != null) {
            // The scroll distance wraps every totalWidth pixels; at 10 s it is 4*40 = 160.
            int offset =  (int) (4L * (App.currentTimeMillis() / 250L) % totalWidth);
            currentIndex = 0;
            while (offset > lineWidths[currentIndex] + boxWidth) {
                offset -= lineWidths[currentIndex] + boxWidth;
                ++currentIndex;
            }
            boolean focused, pressed;
            focused = hasFocus();
            pressed = focused && isKeyDown();
            font.drawText(g, lines[currentIndex], x + boxWidth - offset, y, -1, focused, pressed);
        }
    }

    public final void setAttribute(String attrName, Object value)
    {
        if (attrName.equals("text")) {
            setText((String)value);
        } else if (attrName.equals("font")) {
            font = (FontAttribute)value;
        } else {
            super.setAttribute(attrName, value);
        }
    }
    public final Object getAttribute(String attrName)
    {
        if (attrName.equals("text")) {
            return joinText();
        } else if (attrName.equals("font")) {
            return font;
        } else if (attrName.equals("current")) {
            // Gives the index of the line chosen by the last paint.
            return Attribute.fromInt(currentIndex);
        } else {
            return super.getAttribute(attrName);
        }
    }
    final Attribute createFrom(AttributeSource attributes)
    {
        String text;
        FontAttribute fontValue;
        text = attributes.getString("text", null);
        TickerItem ti = new TickerItem(text);
        // font is applied after the generic attributes and only when given, so a missing font
        // keeps DEFAULT.
        UiComponent.applyAttributes(ti, attributes);
        fontValue = (FontAttribute)attributes.getReference("font", null);
        if (fontValue != null) ti.font = fontValue;
        return ti;
    }
}
