/*
 * Sizes and lays out an empty spacer that paints nothing. One side takes the fixed fillSize and
 * the other takes the size offered by layout. The orientation flag decides which side is fixed and
 * which attribute key, "w" or "h", carries fillSize. createFrom copies the orientation into each
 * new instance it builds from attributes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FillLayout
    extends UiComponent
{
    private boolean vertical;
    private int fillSize;

    public FillLayout(boolean vertical)
    {
        this(vertical, 0);
    }

    private FillLayout(boolean vertical, int fillSize)
    {
        this.vertical = vertical;
        this.fillSize = fillSize;
    }

    public final String getTypeName()
    {
        return vertical ? "vfill" : "hfill";
    }

    final void writeAttributes(ObjectList names)
    {
        super.writeAttributes(names);

        // The size attribute key is "w" for a vertical fill and "h" for a horizontal one;
        // setAttribute, getAttribute and createFrom use the same rule.
        names.addKey((Object)(vertical ? "w" : "h"));
    }

    protected final boolean computeFlag(boolean ignored)
    {
        return ignored == this.vertical;
    }

    protected final int computeWidth(int parentWidth, int parentHeight, boolean flag1)
    {
        // Returns 0 when the flag matches the orientation and fillSize otherwise; computeHeight
        // applies the same rule, so both report one value for a given flag.
        return (flag1 == vertical) ? 0 : fillSize;
    }

    protected final int computeHeight(int parentWidth, int parentHeight, boolean flag1)
    {
        return computeWidth(parentWidth, parentHeight, flag1);
    }

    final int getCacheMask()
    {
        return (vertical ? 0x7fff : 0x7fff0000);
    }

    protected final void layoutContent(Size size, int width, int height)
    {
        // A vertical fill with fillSize 8, given 100 by 40, becomes 8 by 40; a horizontal one
        // becomes 100 by 8.
        size.width = vertical ? fillSize : width;
	size.height = vertical ? height : fillSize;
    }
    
    protected final void paintContent(Graphics g, int x, int y, int w, int h)
    {
    }

    public final void setAttribute(String name, Object value)
    {
        if(name.equals(vertical ? "w" : "h"))
        {
            fillSize = toInt(value);
        }
        else
        {
            super.setAttribute(name, value);
        }
    }

    public final Object getAttribute(String name)
    {
        if(name.equals(vertical ? "w" : "h"))
        {
            return fromInt(fillSize);
        }
        else
        {
            return super.getAttribute(name);
        }
    }

    final Attribute createFrom(AttributeSource attributes)
    {
        String attrName = vertical ? "w" : "h";
        // A missing size attribute gives a fill of size 0.
        int size = attributes.getInt(attrName, 0);
        FillLayout fill = new FillLayout(vertical, size);
        
        applyAttributes(fill, attributes);
	
	return fill;
    }
}
