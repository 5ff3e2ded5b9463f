package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CardLayout extends Container {
	private int selectedIndex = -1;
	private boolean deck;

	public String getTypeName() {
		return deck ? "deck" : "stack";
	}

	public CardLayout(boolean deck) {
		this.deck = deck;
	}

	/**
	 * A null child means focus is being restored rather than moved by input, so the current
	 * selection is reused after clamping it to the child count.
	 */
	protected boolean canTakeFocus(UiComponent child) {
		UiComponent before = child;
		if (child == null) {
			// This is not interaction input, gotta continue with the current selection.
			if (this.selectedIndex >= children.size()) {
				// Clamping to size minus one gives -1 for an empty container, which every later
				// check treats as no selection.
				this.selectedIndex = children.size() - 1; // -1, if empty
				changeSelection(this.selectedIndex);
			}
			if (this.selectedIndex != -1) {
				child = getChild(this.selectedIndex);
			}
		}

		// Give focus to the first child that sends a positive response.
		for (int i = 0, size = children.size(); i < size; i++) {
			if (getChild(i).updateFocus(child)) {
				// Only a previously selected child with a higher index is unfocused here; a lower
				// one is left alone.
				if (this.selectedIndex > i) {
					getChild(this.selectedIndex).unfocus();
				}
				this.selectedIndex = i;
				changeSelection(this.selectedIndex);
				return true;
			}
		}

		// No more selectables.
		return super.canTakeFocus(before);
	}

	protected void onUnfocus() {
		if (this.selectedIndex != -1) {
			getChild(this.selectedIndex).unfocus();
		}
		super.onUnfocus();
	}

	/**
	 * Focus moves to the new child only if unfocus reports the old child held it. The index is not
	 * range-checked.
	 */
	protected boolean setSelected(int index) {
		// Move the focus over to the new child, if the old one had it.
		boolean activated = false;
		if (this.selectedIndex != -1) {
			activated = getChild(this.selectedIndex).unfocus();
		}
		this.selectedIndex = index;
		changeSelection(this.selectedIndex);
		// Index -1 (unselect) only clears the selection.
		if (activated && this.selectedIndex != -1) {
			getChild(this.selectedIndex).updateFocus(null);
		}
		return true;
	}

	protected boolean handleKey(int character, int keyCode, boolean repeated) {
		// Delegate the event to the active child.
		if (this.selectedIndex != -1 && getChild(this.selectedIndex).keyEvent(character, keyCode, repeated)) {
			return true;
		}

		// No selectables.
		return super.handleKey(character, keyCode, repeated);
	}

	protected boolean handlePointer(int dx, int dy, int dz) {
		// Delegate the event to the active child.
		if (this.selectedIndex != -1 && getChild(this.selectedIndex).handlePointer(dx, dy, dz)) {
			return true;
		}

		return super.handlePointer(dx, dy, dz);
	}

	/**
	 * Returns true as soon as any child accepts, so later children are not asked.
	 */
	protected boolean computeFlag(boolean forward) {
		for (int i = 0, size = children.size(); i < size; i++) {
			if (getChild(i).cachedFlag(forward)) {
				return true;
			}
		}
		return false;
	}

	protected int computeWidth(int hintX, int hintY, boolean cache) {
		// Use the size of the widest or tallest child.
		int width = 0;
		for (int i = 0, size = children.size(); i < size; i++) {
			int childWidth = getChild(i).measureWidth(hintX, hintY, cache);
			if (width < childWidth) {
				width = childWidth;
			}
		}
		return width;
	}

	protected int computeHeight(int hintX, int hintY, boolean cache) {
		int height = 0;
		for (int i = 0, size = children.size(); i < size; i++) {
			int childHeight = getChild(i).measureHeight(hintX, hintY, cache);
			if (height < childHeight) {
				height = childHeight;
			}
		}
		return height;
	}

	/**
	 * The incoming size is a lower bound; it is grown to the largest child and written back.
	 */
	protected void layoutContent(Size size, int width, int height) {
		// Layout all children, expand to the dominant dimensions.
		int maxWidth = size.width;
		int maxHeight = size.height;
		for (int i = 0, count = children.size(); i < count; i++) {
			UiComponent child = getChild(i);
			child.layout(width, height);
			if (child.getWidth() > maxWidth) {
				maxWidth = child.getWidth();
			}
			if (child.getHeight() > maxHeight) {
				maxHeight = child.getHeight();
			}
		}

		// Now align all children.
		for (int i = 0, count = children.size(); i < count; i++) {
			getChild(i).alignInside(maxWidth, maxHeight, 0);
		}

		// A deck with nothing selected picks the first child after layout, or stays at -1 when
		// empty.
		if (this.deck && this.selectedIndex == -1) {
			this.selectedIndex = children.size() > 0 ? 0 : -1;
			changeSelection(this.selectedIndex);
		}

		size.width = maxWidth;
		size.height = maxHeight;
	}

	protected void paintContent(Graphics g, int x, int y, int width, int height) {
		// A deck paints only the selected card; a stack paints every child at the same origin, so
		// later children overdraw earlier ones.
		if (this.deck) {
			if (this.selectedIndex != -1) {
				getChild(this.selectedIndex).paint(g, x, y);
			}
		} else {
			// Paint all children (back-to-front).
			for (int i = 0, size = children.size(); i < size; i++) {
				getChild(i).paint(g, x, y);
			}
		}
	}

	final Attribute createFrom(AttributeSource attributes) {
		CardLayout layout = new CardLayout(this.deck);
		Container.readAttributes(layout, attributes);
		// The "selected" attribute sets only the container's index; the shown card follows it.
		layout.selectedIndex = layout.selectedChildIndex;
		return layout;
	}
}
