package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A layout container that arranges its children either vertically or
 * horizontally. If not enough space is available the children's minimal
 * and preferred sizes are used to weight their proportion of the
 * available space.
 */
public class BoxLayout extends Container {

	/**
	 * Orientation of the main axis; fixed at construction and copied by copyWithAttributes.
	 */
	private boolean vertical;
	/**
	 * Index of the child holding the focus, or -1 when no child is selected.
	 */
	private int selectedIndex = -1;
	/**
	 * Stored inverted from the "nowrap" attribute, so focus movement stops at the ends by default.
	 */
	private boolean wrap = false;

	/**
	 * Create a new instance
	 * @param vertical <tt>true</tt> when to arrange components
	 * vertically, <tt>false</tt> for horizontal arrangement
	 */
	public BoxLayout(boolean vertical) {
		this.vertical = vertical;
	}

	public String getTypeName() {
		return (vertical ? "vbox" : "hbox");
	}
	
	/**
	 * Writes the names of the supported attributes
	 */
	final void writeAttributes(ObjectList builder) {
		super.writeAttributes(builder);
		builder.addKey("nowrap");
	}

	/**
	 * Passes the focus to the first child that accepts it
	 */
	final protected boolean canTakeFocus(UiComponent newFocus) {
		UiComponent orgComp = newFocus;
		if (newFocus == null) {
			// The child list may have shrunk since the last selection, so the index is clamped to
			// the last child before it is used.
			if (selectedIndex >= children.size()) {
				selectedIndex = children.size() - 1;
				changeSelection(selectedIndex);
			}
			if (selectedIndex != -1) {
				newFocus = getChild(selectedIndex);
			}
		}
		int count = children.size();
		// The first child that accepts focus becomes selected; a previously selected child further
		// down is unfocused so only one child keeps focus.
		for (int i = 0; i < count; ++i) {
			if (getChild(i).updateFocus(newFocus)) {
				if (selectedIndex > i) {
					getChild(selectedIndex).unfocus();
				}
				selectedIndex = i;
				changeSelection(i);
				return true;
			}
		}
		// The original argument is passed on, not the child picked from selectedIndex.
		return super.canTakeFocus(orgComp);
	}

	/**
	 * Override to provide handling for <code>unfocus</code>
	 */
	final protected void onUnfocus() {
		// The child list may have shrunk since the last selection (remove-children).
		if (selectedIndex != -1 && selectedIndex < children.size()) {
			getChild(selectedIndex).unfocus();
		}
		super.onUnfocus();
	}

	final protected boolean setSelected(int index) {
		boolean updated = false;
		// Focus is moved to the new index only when the old child actually gave it up.
		if (selectedIndex != -1) {
			updated = getChild(selectedIndex).unfocus();
		}
		selectedIndex = index;
		changeSelection(selectedIndex);
		// Index -1 (unselect) only clears the selection.
		if( updated && selectedIndex != -1 ) {
			getChild(selectedIndex).updateFocus(null);
		}
		return true;
	}

	/**
	 * In a table the same cell column is tried in the target row, so moving between rows keeps the
	 * column; an out-of-range column rejects the row.
	 */
	private boolean tryFocusAt(int newIndex, int defaultIndex) {
			if (defaultIndex != -1) {
				TableRowElement container = (TableRowElement) getChild(newIndex);
				if (defaultIndex >= container.children.size()) {
					return false;
				}
				UiComponent child = container.getChild(defaultIndex);
				if (child.updateFocus(null) == false) {
					return false;
				}
				// If the row refuses the cell, the cell's focus is undone so no cell stays focused
				// outside a focused row.
				if (container.updateFocus(child) == false) {
					child.unfocus();
					return false;
				}
			} else {
				if (getChild(newIndex).updateFocus(null) == false) {
					return false;
				}
			}
		// The old child is unfocused only after the new one accepted focus, so a failed move
		// leaves the selection unchanged.
		if ((selectedIndex != -1)
				&& (selectedIndex != newIndex)) {
			getChild(selectedIndex).unfocus();
		}
		selectedIndex = newIndex;
		changeSelection(newIndex);
		return true;
	}

	private boolean tryFocusPrevious() {
		int defaultIndex = -1; // default to no index
		if ((selectedIndex != -1)
				&& (this instanceof TableContainer)) {
			// In a table each child is a row layout, and its selected index is the column to keep
			// while moving.
			defaultIndex = ((BoxLayout) getChild(selectedIndex)).selectedIndex;
		}
		int startIndex = selectedIndex;
		for (int i = startIndex - 1; i >= 0; --i) {
			if (tryFocusAt(i, defaultIndex) == true) {
				return true;
			}
		}
		if (wrap) {
			// Wrapping continues from the last child down to the start index, or to the first child
			// when none is selected, so the current child itself is retried last.
			for (int i = children.size() - 1; i >= startIndex && i >= 0; --i) {
				if (tryFocusAt(i, defaultIndex) == true) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean tryFocusNext() {
		int defaultIndex = -1; // default to no index
		if ((selectedIndex != -1)
				&& (this instanceof TableContainer)) {
			defaultIndex = ((BoxLayout) getChild(selectedIndex)).selectedIndex;
		}
		int startIndex = selectedIndex;
		int count = children.size();
		for (int i = startIndex + 1; i < count; ++i) {
			if (tryFocusAt(i, defaultIndex) == true) {
				return true;
			}
		}
		if (wrap) {
			// Wrapping continues from the first child up to and including the start index.
			for (int i = 0; i <= startIndex; ++i) {
				if (tryFocusAt(i, defaultIndex) == true) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Modified version to handle scrolling and selection
	 */
	final protected boolean handleKey(int character, int keyCode, boolean repeated) {
		// The selected child gets the key first; only keys it does not consume move the selection.
		if ((selectedIndex != -1)
				&& (getChild(selectedIndex).keyEvent(character, keyCode, repeated)) == true) {
			return true;
		}
		if (vertical == true) {
			switch (keyCode) {
			case RenderCanvas.UP: {
				// A key event with character 0 is consumed without moving the focus, so only events
				// that carry a character move it.
				if ((character == 0) || (tryFocusPrevious()) == true) {
					return true;
				}
				break;
			}
			case RenderCanvas.DOWN: {
				if ((character == 0) || (tryFocusNext()) == true) {
					return true;
				}
				break;
			}
			}
		} else {
			switch (keyCode) {
			case RenderCanvas.LEFT: {
				if ((character == 0) || (tryFocusPrevious()) == true) {
					return true;
				}
				break;
			}
			case RenderCanvas.RIGHT: {
				if ((character == 0) || (tryFocusNext()) == true) {
					return true;
				}
				break;
			}
			}
		}
		return super.handleKey(character, keyCode, repeated);
	}

	final protected boolean handlePointer(int dx, int dy, int dz) {
		if ((selectedIndex != -1)
				&& (getChild(selectedIndex).handlePointer(dx, dy, dz)) == true) {
			return true;
		}
		return super.handlePointer(dx, dy, dz);
	}

	/**
	 * Returns <code>true</code> if any child reports the flag
	 */
	protected boolean computeFlag(boolean ignoreStatic) {
		int count = children.size();
		for (int i = 0; i < count; ++i) {
			if (getChild(i).cachedFlag(ignoreStatic) == true) {
				return true;
			}
		}
		return false;
	}

	protected int computeWidth(int containerWidth, int containerHeight,
			boolean ignoreStatic) {
		int width = 0;
		int count = children.size();
		for (int i = 0; i < count; ++i) {
			UiComponent child = getChild(i);
			int childWidth = child.measureWidth(containerWidth, containerHeight, ignoreStatic);
			// When ignoreStatic matches the orientation, sizes are summed along the axis;
			// otherwise the largest child decides. For three children of 10, 20 and 30 that gives
			// 60 or 30.
			if (ignoreStatic == vertical) {
				width += childWidth;
			} else if (width < childWidth) {
				width = childWidth;
			}
		}
		return width;
	}

	protected int computeHeight(int containerWidth, int containerHeight,
			boolean ignoreStatic) {
		int height = 0;
		int count = children.size();
		for (int i = 0; i < count; ++i) {
			UiComponent child = getChild(i);
			int childHeight = child.measureHeight(containerWidth, containerHeight, ignoreStatic);
			if (ignoreStatic == vertical) {
				height += childHeight;
			} else if (height < childHeight) {
				height = childHeight;
			}
		}
		return height;
	}
	
	/**
	 * Sizes the child between its minimal and preferred size in proportion to the free space. For
	 * minimal 10, preferred 30, totals 40 and 80 and space 60, the result is 10 + 20 * 20 / 40 =
	 * 20. Space beyond the preferred total is split evenly among stretched children.
	 */
	private static int interpolate(int spaceLeft, int allMinSize, int allMaxSize,
			int stretchCount, int minSize, int maxSize, boolean hasStretch) {
		if (spaceLeft <= allMinSize) {
			return minSize;
		} else if (spaceLeft <= allMaxSize) {
			// allMaxSize equals allMinSize here only if spaceLeft already returned through the
			// first branch, so the division is never by zero.
			return minSize + (maxSize - minSize) *
					(spaceLeft - allMinSize) /
					(allMaxSize - allMinSize);
		} else {
			if (hasStretch == true) {
				return maxSize +
						(spaceLeft - allMaxSize) /
						stretchCount;
			} else {
				return maxSize;
			}
		}
	}

	protected final void layoutContent(Size outSize, int width, int height) {
		int dw = vertical ? outSize.width : 0;
		int dh = vertical ? 0 : outSize.height;

		// Rows of a table use the column sizes of the table
		TableContainer parentTable =
			(((this instanceof TableRowElement) == true) ? 
			 (TableContainer) getParent() : null);
		int childCount = children.size();
		// Rows of a table take one entry per table column, which may exceed the number of
		// children; entries past the child count have no child.
		int indexCount = (parentTable != null ?
				parentTable.getColumnCount() : childCount);

		boolean[] stretchArray = new boolean[indexCount];
		int stretchCount = 0;

		// Minimal and preferred sizes per index
		short[] shrinkExp = new short[indexCount];
		short[] shrinkMax = new short[indexCount];
		int countMin = 0;
		int countMax = 0;

		// Descent management for horizontal layout
		short[] baseDiffArray = new short[indexCount];
		short maxBaseDiff = 0;

		// Init all arrays
		for (int i = 0; i < indexCount; ++i) {
			UiComponent child = (i < childCount ? getChild(i) : null);

			boolean isStretched;
			if (parentTable != null) {
				isStretched = parentTable.hasVisibleCell(i);
				// Sizes are stored as short, so values above 32767 wrap around.
				shrinkExp[i] = (short) parentTable.getColumnWidth(i, width, height);
				shrinkMax[i] = (short) parentTable.getColumnHeight(i, width, height);				
			} else {
				// Without a table every index has a child, because indexCount equals childCount.
				isStretched = child.cachedFlag(vertical);				
				shrinkExp[i] = (short) child.measureWidth(width, height, vertical);
				shrinkMax[i] = (short) child.measureHeight(width, height, vertical);
			}

			stretchArray[i] = isStretched;
			if (isStretched == true) {
				++stretchCount;
			}
			countMin += shrinkExp[i];
			countMax += shrinkMax[i];

			// Track the largest descent among the text children
			if( child instanceof TextNode ) {
				FontImpl metrics = ((TextNode)child).font.getFontImpl();
				// Descent is the font height minus the baseline; text children are shifted by the
				// difference to the largest descent so baselines line up.
				int baseDif = metrics.getHeight() - metrics.getBaseline();
				baseDiffArray[i] = (short) baseDif;
				
				if( baseDif > maxBaseDiff )
					maxBaseDiff = (short) baseDif;
			}
		}

		// First lay out the children that are not stretched, then the stretched ones
		for (int run = 0; run <= 1; ++run) {
			for (int i = 0; i < childCount; ++i) {
				UiComponent child = getChild(i);
				boolean hasStretch = stretchArray[i];
				// Pass 0 handles fixed children and pass 1 stretched ones, so the stretched ones
				// share whatever space the fixed ones leave.
				if (hasStretch == (run == 0)) {
					continue;
				}
				short minSize = shrinkExp[i];
				short maxSize = shrinkMax[i];
				if (vertical == true) {
					// Lay out child with a height above the minimum
					// but essentially as high as possible
					child.layout(width, (height << 16) |
							interpolate(height - dh, countMin, countMax, stretchCount,
									minSize, maxSize, hasStretch));

					int childWidth = child.getWidth();
					int childHeight = child.getHeight();
					if (dw < childWidth) {
						dw = childWidth;
					}
					dh += childHeight;
					
				} else {
					// Determine child's width
					int childWidth = interpolate(width - dw, countMin, countMax, stretchCount,
											 minSize, maxSize, hasStretch);
					
					// Lay out child's width
					child.layout((width << 16) | childWidth, height);
					
					int childHeight = child.getHeight();
					
					// Table cells keep the column width; other children report their own width
					if (parentTable != null) {
						child.alignInside(childWidth, childHeight, (maxBaseDiff - baseDiffArray[i]));
					} else {
						childWidth = child.getWidth();
					}
					
					// Height is read again as the layout may have changed it
					childHeight = child.getHeight();
					dw += childWidth;
					if (dh < childHeight) {
						dh = childHeight;
					}
				}
				// The totals shrink by each laid-out child so later children are interpolated only
				// against what remains.
				if (hasStretch == true) {
					--stretchCount;
				}
				countMin -= minSize;
				countMax -= maxSize;
			}
		}

		// Perform the last alignments
		for (int i = 0; i < childCount; ++i) {
			UiComponent child = getChild(i);
			if (vertical) {
				// After layout every child is arranged to the widest child's width in a vertical
				// box.
				child.arrange(dw, child.getHeight());
			} else {
				// Align the component according to the previously determined values
				child.alignInside(child.getWidth(), dh, (maxBaseDiff - baseDiffArray[i]));
			}
		}

		outSize.width = dw;
		outSize.height = dh;
	}

	/**
	 * Paints the children one after another
	 */
	protected final void paintContent(Graphics g, int x, int y, int width, int height) {
		int count = children.size();
		for (int i = 0; i < count; ++i) {
			UiComponent child = getChild(i);
			child.paint(g, x, y);
			// ... and advance the values accordingly
			if (vertical) {
				y += child.getHeight();
			} else {
				x += child.getWidth();
			}
		}
	}

	public final void setAttribute(String key, Object value) {
		if (key.equals("nowrap")) {
			// The stored flag is the inverse of the attribute value.
			wrap = !Attribute.toBoolean(value);
		} else {
			super.setAttribute(key, value);
		}
	}

	public final Object getAttribute(String key) {
		if (key.equals("nowrap")) {
			return Attribute.fromBoolean(!(wrap));
		} else {
			return super.getAttribute(key);
		}
	}

	/**
	 * Default implementation
	 */
	static void parseAttributes(BoxLayout layout, AttributeSource d) {
		Container.readAttributes(layout, d);

		// A missing "nowrap" counts as true, so wrapping stays off unless set to false; an
		// existing true wrap flag is never cleared here.
		boolean wrap = !(d.getBoolean("nowrap", true));
		if (wrap == true) {
			layout.wrap = true;
		}
	}

	/**
	 * Return a copy of this attribute, thereby assigning all
	 * values defined in the specified attribute set
	 */
	Attribute createFrom(AttributeSource attributes) {
		BoxLayout layout = new BoxLayout(vertical);

		parseAttributes(layout, attributes);

		return layout;
	}

}
