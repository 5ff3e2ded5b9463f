/*
 * Parses and paints a box style. createFrom reads margin, padding, a border image with its insets,
 * and a background color into a new Style. update sums margin, border insets and padding into one
 * Insets object that layout reads through the getters. Each change to margin or padding calls
 * update so the sum stays current, and painting shrinks the box by the margin first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Box style: margin, then a nine-patch border with its insets, then padding; the background
 * color fills the box inside the margin.
 */
public final class Style extends Attribute {
    /**
     * Zero insets shared by every style without a border.
     */
    private static final Insets NO_INSETS = new Insets("0");
    static final Style INSTANCE = new Style();

    private Insets margin = new Insets("0");
    private Insets padding = new Insets("0");
    private NinePatchImage border;
    private String borderSource;
    /**
     * -1 marks no background color: getAttribute then returns null and the fill is skipped.
     */
    private int background = -1;
    /**
     * Final and updated in place, so a caller holding getInsets() sees later changes.
     */
    private final Insets insets = new Insets("0");

    public final String getTypeName() {
        return "style";
    }

    final void writeAttributes(ObjectList fields) {
        super.writeAttributes(fields);
        fields.addKey("margin");
        fields.addKey("padding");
        fields.addKey("border");
        fields.addKey("border-insets");
        fields.addKey("background");
    }

    public final Object getAttribute(String name) {
        if (name.equals("margin")) {
            return margin.toString();
        } else if (name.equals("padding")) {
            return padding.toString();
        } else if (name.equals("border")) {
            return borderSource;
        } else if (name.equals("border-insets")) {
            return border != null ? border.insets.toString() : null;
        } else if (name.equals("background")) {
            return background != -1 ? NinePatchImage.formatColor(background) : null;
        }
        return super.getAttribute(name);
    }

    final Attribute createFrom(AttributeSource attrs) {
        Style s = new Style();
        // Shared attributes load first, then the box fields below.
        Attribute.loadAttributes(s, attrs);
        String v;
        if ((v = attrs.getString("margin", null)) != null) {
            s.margin = new Insets(v);
        }
        if ((v = attrs.getString("padding", null)) != null) {
            s.padding = new Insets(v);
        }
        if ((v = attrs.getString("border", null)) != null) {
            s.borderSource = v;
            // border-insets is read only together with border and defaults to "0".
            s.border = new NinePatchImage(ImageLoader.getImage(v),
                    new Insets(attrs.getString("border-insets", "0")), false);
        }
        if ((v = attrs.getString("background", null)) != null) {
            s.background = NinePatchImage.parseColor(v);
        }
        // Runs last so the total insets reflect every parsed value.
        s.update();
        return s;
    }

    /** An unnamed copy that can take its own margin and padding. */
    final Style copy() {
        Style s = new Style();
        s.margin = margin;
        s.padding = padding;
        s.border = border;
        s.borderSource = borderSource;
        s.background = background;
        s.update();
        return s;
    }

    private void update() {
        Insets b = getBorderInsets();
        // Example: margin 2, border 3 and padding 4 on top give a content offset of 9.
        insets.top = margin.top + b.top + padding.top;
        insets.right = margin.right + b.right + padding.right;
        insets.bottom = margin.bottom + b.bottom + padding.bottom;
        insets.left = margin.left + b.left + padding.left;
    }

    final void setMargin(Insets margin) {
        this.margin = margin;
        update();
    }

    final void setPadding(Insets padding) {
        this.padding = padding;
        update();
    }

    final Insets getMargin() {
        return margin;
    }

    final NinePatchImage getBorder() {
        return border;
    }

    final Insets getBorderInsets() {
        return border != null ? border.insets : NO_INSETS;
    }

    final Insets getInsets() {
        return insets;
    }

    final int getHorizontalInsets() {
        return insets.left + insets.right;
    }

    final int getVerticalInsets() {
        return insets.top + insets.bottom;
    }

    final int getContentOffsetX() {
        return insets.left;
    }

    final int getContentOffsetY() {
        return insets.top;
    }

    /** Fills the background color and draws the border, both inside the margin. */
    final void paintBackground(Graphics g, int x, int y, int w, int h) {
        // Example: x 0, width 100 and margins of 5 on each side give x 5 and width 90.
        x += margin.left;
        y += margin.top;
        w -= margin.left + margin.right;
        h -= margin.top + margin.bottom;
        // Nothing is painted when the margins use up the whole box.
        if (w <= 0 || h <= 0) {
            return;
        }
        if (background != -1) {
            g.setColor(background);
            g.fillRect(x, y, w, h);
        }
        if (border != null) {
            border.paint(g, x, y, w, h);
        }
    }

    /** Nothing is drawn over the content. */
    final void paintForeground(Graphics g, int x, int y, int w, int h) {
    }
}
