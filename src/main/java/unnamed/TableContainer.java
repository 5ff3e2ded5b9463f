/*
 * A BoxLayout container that accepts only TableRowElement children and derives column metrics
 * across its rows. Rows may hold different numbers of cells. Each column helper therefore looks at
 * the cell at the given index in every row long enough to have one, and ignores shorter rows. The
 * casts in those helpers rely on insertChild, addChild and replaceChild rejecting any other child
 * type.
 */
package unnamed;

/**
 * A box layout whose children may only be TableRowElement instances; every add, insert and replace
 * enforces this.
 */
public final class TableContainer extends BoxLayout
{
    public TableContainer()
    {
        super(true);
    }

    public final String getTypeName()
    {
        return "table";
    }

    /**
     * The longest row sets the count: rows of 2, 3 and 1 cells give 3, and a table with no rows
     * gives 0.
     */
    public final int getColumnCount()
    {
        int columnCount = 0;
        int count = children.size();

        for (int i = 0; i < count; ++i)
        {
            TableRowElement row = (TableRowElement)getChild(i);
            int rowCount = row.children.size();

            if (rowCount > columnCount)
                columnCount = rowCount;
        }
        return columnCount;
    }

    /**
    Insert a new child at specified position in the container.
    */
    public final void insertChild(int pos, UiComponent child)
    {
        if (!(child instanceof TableRowElement))
            throw new IllegalArgumentException("Only <tr> is authorized in <table>");
        super.insertChild(pos, child);
    }

    /**
    Add a new child at end of the container.
    */
    public final void addChild(UiComponent child)
    {
        if (!(child instanceof TableRowElement))
            throw new IllegalArgumentException("Only <tr> is authorized in <table>");
        super.addChild(child);
    }

    public final UiComponent replaceChild(int pos, UiComponent child)
    {
        if (!(child instanceof TableRowElement))
            throw new IllegalArgumentException("Only <tr> is authorized in <table>");
        return super.replaceChild(pos, child);
    }

    /**
     * True as soon as any row's cell at index has cachedFlag(false) set; false when no row reaches
     * that index.
     */
    final boolean hasVisibleCell(int index)
    {
        int count = children.size();

        for (int i = 0; i < count; ++i)
        {
            TableRowElement row = (TableRowElement)getChild(i);

            if (index < row.children.size() &&
                    row.getChild(index).cachedFlag(false))
                return true;
        }
        return false;
    }

    /**
     * Largest measured width among the cells of the column, each measured against the same maximal
     * width and height. Cells of 40 and 55 give 55, and the result is 0 when no row reaches the
     * column.
     */
    final int getColumnWidth(int index, int maximalWidth, int maximalHeight)
    {
        int width = 0;
        int count = children.size();

        for (int i = 0; i < count; ++i)
        {
            TableRowElement row = (TableRowElement)getChild(i);

            if (index < row.children.size())
            {
                UiComponent cell = row.getChild(index);
                int preferredWidth = cell.measureWidth(maximalWidth, maximalHeight, false);

                if (width < preferredWidth)
                    width = preferredWidth;
            }
        }

        return width;
    }

    /**
     * Works like getColumnWidth, but returns the largest measured height.
     */
    final int getColumnHeight(int index, int maximalWidth, int maximalHeight)
    {
        int height = 0;
        int count = children.size();

        for (int i = 0; i < count; ++i)
        {
            TableRowElement row = (TableRowElement)getChild(i);

            if (index < row.children.size())
            {
                UiComponent cell = row.getChild(index);
                int preferredHeight = cell.measureHeight(maximalWidth, maximalHeight, false);

                if (height < preferredHeight)
                    height = preferredHeight;
            }
        }

        return height;
    }

    /**
     * Builds a new table and applies the given attributes to it through parseAttributes.
     */
    final Attribute createFrom(AttributeSource attributes)
    {
        TableContainer copy = new TableContainer();

        parseAttributes(copy, attributes);
        return copy;
    }
}
