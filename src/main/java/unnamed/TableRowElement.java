/*
 * A box layout used as a table row that may only sit inside a TableContainer. When not sizing as a
 * host, its width and height are sums of per-column values from the parent table. Its visibility
 * depends on whether any column has a visible cell.
 */
package unnamed;

/**
 * Represents a table row.
 *
 */
public final class TableRowElement extends BoxLayout {
  public TableRowElement() {
    super(false);
  }

  public final String getTypeName() {
    return "tr";
  }

  public final void setParent(Container parent) {
    if ((parent == null) || (parent instanceof TableContainer)) {
      super.setParent(parent);
    } else {
      throw new IllegalArgumentException("<tr> is only authorized in <table>");
    }
  }

  public final void invalidate() {
    Container parent;
    // Invalidating one row resets the cached layout of every child of the table, passing true only
    // for this row.
    if ((parent = (TableContainer)getParent()) != null) {
      UiComponent child;
      for (int i = 0, e = parent.children.size(); i != e; i++) {
        (child = parent.getChild(i)).resetCache(child == this);
      }
    }
  }

  protected final boolean computeFlag(boolean traverseInto) {
    if (traverseInto) {
      return super.computeFlag(traverseInto);
    }
    // The row counts as visible if any column of the parent table reports a visible cell; a table
    // with zero columns gives false.
    TableContainer parent = (TableContainer)getParent();
    for (int i = 0, e = parent.getColumnCount(); i != e; i++) {
      if (parent.hasVisibleCell(i)) {
        return true;
      }
    }
    return false;
  }

  protected final int computeWidth(int width, int height, boolean host) {
    if (host) {
      return super.computeWidth(width, height, host);
    }
    TableContainer parent = (TableContainer)getParent();
    int w = 0;
    for (int i = 0, e = parent.getColumnCount(); i != e; i++) {
      w += parent.getColumnWidth(i, width, height);
    }
    return w;
  }

  protected final int computeHeight(int width, int height, boolean host) {
    if (host) {
      return super.computeHeight(width, height, host);
    }
    TableContainer parent = (TableContainer)getParent();
    int h = 0;
    for (int i = 0, e = parent.getColumnCount(); i != e; i++) {
      h += parent.getColumnHeight(i, width, height);
    }
    return h;
  }

  final Attribute createFrom(AttributeSource attributes) {
    TableRowElement rowElement;
    BoxLayout.parseAttributes(rowElement = new TableRowElement(), attributes);
    return rowElement;
  }
}
