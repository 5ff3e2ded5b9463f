package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shows its children as a horizontal carousel with the selected item centred. The offset is in
 * 16.16 fixed point: 65536 is one item spacing, and it slides back to zero while a move is
 * animated.
 */
public final class BarrelView extends Container
	implements Listener
{
	/** the item width in relation to the layout width (in percent) */
	private int ratio = 100;
	/** the inter-item decal (in pixels) */
	private int decal = 0;
	/** true if the barrel allows wrapping from the first to the last item and vice-versa */
	private boolean wrap = true;

	/** the index of the currently-selected item (-1 for no selection) */
	private int selectedIndex = -1;

	/** the last direction of movement (-1 = left, 0 = none, 1 = right) */
	private int direction;
	/** the X offset (in Fixed units) */
	private int offset;
	/** true if the scrolling is caused by a motion animating the item focus switching */
	private boolean animating;

	/** the maximum width of the items (in pixels) */
	private int maxItemWidth = 0;
	/** the maximum height of the items (in pixels) */
	private int maxItemHeight = 0;
	/** the number of items displayed in the barrel */
	private int visibleSlots = 0;
	/** the distance between the centres of two neighbouring items (in pixels) */
	private int itemSpacing = 0;

	/**
	 * Creates a new, empty container grouping child ui component.
	 */
	public BarrelView()
	{
	}

	/**
	 * @see Attribute#getTypeName
	 */
	public String getTypeName()
	{
		return "barrel";
	}

	/**
	 * @see Attribute#writeAttributes
	 */
	void writeAttributes(ObjectList names)
	{
		// The attribute names listed here must match the keys handled by setAttribute and
		// getAttribute.
		super.writeAttributes(names);
		names.addKey("ratio");
		names.addKey("decal");
		names.addKey("nowrap");
	}

	/**
	 * @see UiComponent#canTakeFocus
	 */
	protected boolean canTakeFocus(UiComponent offer)
	{
		UiComponent from = offer;

		if (offer == null)
		{
			// Children may have been removed since the last selection, so the index is clamped to
			// the last child, or to -1 when there are none.
			if (this.selectedIndex >= this.children.size())
			{
				this.selectedIndex = this.children.size() - 1;
				this.changeSelection(this.selectedIndex);
			}

			if (this.selectedIndex != -1)
			{
				offer = this.getChild(this.selectedIndex);
			}
		}

		int count = this.children.size();
		for (int index = 0; index < count; index++)
		{
			if (this.getChild(index).updateFocus(offer))
			{
				// The old selection is unfocused only when it lies after the child that just took
				// focus.
				if (this.selectedIndex > index)
				{
					this.getChild(this.selectedIndex).unfocus();
				}

				this.selectedIndex = index;
				this.changeSelection(this.selectedIndex);
				return true;
			}
		}

		// The caller's original offer is passed on, not the child that stood in for a null offer.
		return super.canTakeFocus(from);
	}

	/**
	 * @see UiComponent#onUnfocus
	 */
	protected void onUnfocus()
	{
		if (this.selectedIndex != -1)
		{
			this.getChild(this.selectedIndex).unfocus();
		}

		super.onUnfocus();
	}

	/**
	 * @see UiComponent#setSelected
	 */
	protected boolean setSelected(int index)
	{
		boolean changing = false;

		if (this.selectedIndex != -1)
		{
			changing = this.getChild(this.selectedIndex).unfocus();
		}

		// Before layout there is no item spacing to animate with, so the selection jumps and focus
		// goes straight back to the new child.
		if (!this.isLayouted())
		{
			this.selectedIndex = index;
			this.changeSelection(this.selectedIndex);
			if (changing)
			{
				this.getChild(this.selectedIndex).updateFocus(null);
			}

			return true;
		}

		// This shifts selectedIndex by count when going round the end is shorter. For example,
		// with count 5, selected 4 and index 0, selectedIndex becomes -1, so the move below is one
		// step right rather than four steps left.
		if (this.wrap)
		{
			int count = this.children.size();

			if (index < this.selectedIndex)
			{
				// check if wrapping is better
				int shortway = this.selectedIndex - index;
				int largeway = (index + count) - this.selectedIndex;
				if (largeway < shortway)
				{
					this.selectedIndex = this.selectedIndex - count;
				}
			}
			else
			{
				// check if wrapping is better
				int shortway = index - this.selectedIndex;
				int largeway = (this.selectedIndex + count) - index;
				if (largeway < shortway)
				{
					this.selectedIndex = this.selectedIndex + count;
				}
			}
		}

		// animate
		this.direction  = (index < this.selectedIndex) ? -1 : 1;
		// Adds the whole distance as fixed point: a move of 2 items adds 2 << 16 = 131072, which
		// tick then slides back to zero.
		this.offset    += (index - this.selectedIndex) << 16;
		this.animating  = changing;
		this.selectedIndex = index;

		this.changeSelection(this.selectedIndex);
		Listeners.add(this);
		return true;
	}


	/**
	 * @see UiComponent#handleKey
	 */
	protected boolean handleKey(int character, int keyCode, boolean repeated)
	{
		// The selected child sees every key first; left and right only move the barrel if that
		// child ignores them.
		if ((this.selectedIndex != -1) && this.getChild(this.selectedIndex).keyEvent(character, keyCode, repeated))
		{
			return true;
		}

		switch (keyCode)
		{
			case RenderCanvas.LEFT:
			{
				if (this.moveSelection(true))
				{
					return true;
				}
				break;
			}

			case RenderCanvas.RIGHT:
			{
				if (this.moveSelection(false))
				{
					return true;
				}
				break;
			}
		}

		return super.handleKey(character, keyCode, repeated);
	}

	/**
	 * @see UiComponent#handlePointer
	 */
	protected boolean handlePointer(int dx, int dy, int dz)
	{
		return false;
	}

	/**
	 * @see UiComponent#computeFlag
	 */
	protected boolean computeFlag(boolean topDown)
	{
		int index;

		int count = this.children.size();

		for (index = 0; index < count; index++)
		{
			if (this.getChild(index).cachedFlag(topDown))
			{
				return true;
			}
		}

		// no child took it: true only when not top-down

		return (!topDown);
	}

	/**
	 * @see UiComponent#computeWidth
	 */
	protected int computeWidth(int widthCap, int heightCap, boolean resultOnly)
	{
		int maxWidth = 0;

		int count = this.children.size();

		for (int index = 0; index < count; index++)
		{
			// Each child gets only ratio percent of the width cap: a 200 pixel cap at 70% gives
			// 140.
			int childWidth = this.getChild(index).measureWidth(widthCap * this.ratio / 100, heightCap, resultOnly);

			if (childWidth > maxWidth)
			{
				maxWidth = childWidth;
			}
		}

		return maxWidth;
	}

	/**
	 * @see UiComponent#computeHeight
	 */
	protected int computeHeight(int widthCap, int heightCap, boolean resultOnly)
	{
		int maxHeight = 0;

		int count = this.children.size();

		for (int index = 0; index < count; index++)
		{
			int childHeight = this.getChild(index).measureHeight(widthCap * this.ratio / 100, heightCap, resultOnly);

			if (childHeight > maxHeight)
			{
				maxHeight = childHeight;
			}
		}

		return (resultOnly) ? maxHeight : FixedMath.max(widthCap, maxHeight);
	}

	/**
	 * @see UiComponent#layoutContent
	 */
	protected void layoutContent(Size clientSize, int paddedWidth, int paddedHeight)
	{
		int count = this.children.size();

		this.maxItemWidth  = 0;
		this.maxItemHeight = 0;

		// place the children
		for (int index = 0; index < count; index++)
		{
			UiComponent child = this.getChild(index);
			child.layout(paddedWidth * this.ratio / 100, paddedHeight);

			int childWidth  = child.getWidth();
			int childHeight = child.getHeight();

			if (childWidth > this.maxItemWidth)
			{
				this.maxItemWidth = childWidth;
			}
			if (childHeight > this.maxItemHeight)
			{
				this.maxItemHeight = childHeight;
			}
		}

		// The first layout selects the first child, and the selection stays -1 when there are no
		// children.
		if (this.selectedIndex == -1)
		{
			this.selectedIndex = (count > 0) ? 0 : -1;
			this.changeSelection(this.selectedIndex);
		}

		clientSize.width  = FixedMath.max(paddedWidth, this.maxItemWidth);
		clientSize.height = this.maxItemHeight;

		// compute the size of an item
		int itemWidth = this.maxItemWidth + this.decal;
		// Gives an odd slot count: the centre plus enough items to fill each half, and one extra
		// pair for items sliding in. For example, 240 pixels with 50-pixel items gives 2 * (120 /
		// 50) + 3 = 7. A zero item width gives no slots, so nothing is painted.
		this.visibleSlots = (itemWidth != 0) ? (2 * ((paddedWidth / 2) / itemWidth) + 3) : 0;
		this.itemSpacing = itemWidth;
	}


	/**
	 * Attempts to move the current selection either left (true) or
	 * right (false).
	 *
	 * @param left <code>true</code> for the left, <code>false</code> for the right
	 * @return <code>true</code> if the movement could be initiated
	 */
	private boolean moveSelection(boolean left)
	{
		// A move requested while the barrel is animating is accepted but dropped; tick takes
		// the next step itself while the key is held.
		if (this.direction != 0)
		{
			return true;
		}

		int count = this.children.size();
		if (count == 0)
		{
			// With no children the key is consumed only when wrapping is on.
			return this.wrap;
		}

		if (!this.wrap)
		{
			int threshold = (left) ? 0 : (count - 1);
			if (this.selectedIndex == threshold)
			{
				return false;
			}
		}

		if (this.selectedIndex != -1)
		{
			this.getChild(this.selectedIndex).unfocus();
		}

		this.direction = (left) ? -1 : 1;
		// Starts one full item (65536) away on the side the move came from; tick brings it
		// back to zero.
		this.offset = this.direction << 16;
		this.animating = true;
		this.selectedIndex = FixedMath.mod(this.selectedIndex + this.direction, count);

		this.changeSelection(this.selectedIndex);
		Listeners.add(this);
		return true;
	}

	/**
	 * @see Listener#tick
	 */
	public boolean tick(int elapsedMillis)
	{
		// move the pointer backwards
		int shift = (elapsedMillis << 16) / 300;
		// One item per 300 ms: a 30 ms frame removes (30 << 16) / 300 = 6553.
		this.offset -= shift * this.direction;

		// keep animating until the offset crosses zero
		if ((this.direction * this.offset) > 0)
		{
			return true;
		}

		int count = this.children.size();
		int key = (this.direction < 0) ? RenderCanvas.LEFT_PRESSED : RenderCanvas.RIGHT_PRESSED;

		// keep scrolling while the direction key is held down
		if ((RenderCanvas.getCurrent().getKeyStates() & key) != 0)
		{
			// The animation has crossed zero. While the key is still held, the barrel steps again,
			// and the next item is added on top of the overshoot so the motion stays smooth.
			int threshold = (this.direction < 0) ? 0 : (count - 1);
			if (this.wrap || (this.selectedIndex != threshold))
			{
				this.selectedIndex = FixedMath.mod(this.selectedIndex + this.direction, count);
				this.changeSelection(this.selectedIndex);
				this.offset += this.direction << 16;
				return true;
			}
		}

		// Focus goes back to the child only when the move began by taking focus from one.
		if (this.animating)
		{
			this.getChild(this.selectedIndex).updateFocus(null);
		}

		// Back to idle, so moveSelection accepts new moves again.
		this.direction = 0;
		this.offset = 0;
		this.animating = false;
		return false;
	}

	/**
	 * @see UiComponent#computeArrowBounds
	 */
	void computeArrowBounds(Rect bounds, int paddedX, int paddedY, int paddedWidth, int paddedHeight)
	{
		bounds.x = paddedX;
		bounds.y = paddedY;
		// Leaves a 10 pixel margin on each side of the largest item.
		bounds.width  = this.maxItemWidth  + 10 * 2;
		bounds.height = this.maxItemHeight + 10 * 2;
	}

	/**
	 * @see UiComponent#getClipMode()
	 */
	public int getClipMode()
	{
		return super.getClipMode() | 3;
	}

	/**
	 * @see UiComponent#paintContent
	 */
	protected void paintContent(Graphics g, int x, int y, int paddedWidth, int paddedHeight)
	{
		final int count = this.children.size();
		if (count == 0)
		{
			return;
		}

		// Slots are painted from the outside in (for 7 slots the order is -3, 3, -2, 2, -1, 1, 0),
		// so the centre item is drawn last, on top.
		for (int index = this.visibleSlots; index > 0; index--)
		{
			int offset = (index % 2) != 0
				? (-index) / 2
				:   index  / 2;

			// lock the just-passed items to the side
			if (FixedMath.abs(this.offset) > 0x8000)
			{
				// Past half an item (0x8000), the item being left is still nearer the centre than
				// the new one. Swapping slots 0 and plus or minus 1 draws that item last instead.
				if (offset == 0)
				{
					offset = -this.direction;
				}
				else if (offset == 1)
				{
					offset = 0;
				}
				else if (offset == -1)
				{
					offset = +this.direction;
				}
			}

			// skip items that are clipped off
			if (!this.wrap && (((this.selectedIndex + offset) < 0) || ((this.selectedIndex + offset) > (count - 1))))
			{
				// nothing
			}
			else
			{
				// Example: an offset of 0x8000 in slot 1 with 60 pixel spacing gives (0x18000 *
				// 60) >> 16 = 90 pixels right of centre.
				int posX = x + ((((this.offset + (offset << 16)) * this.itemSpacing) >> 16) + (paddedWidth / 2));
				int posY = y + (paddedHeight / 2);

				UiComponent child = this.getChild(FixedMath.mod(this.selectedIndex + offset, count));
				child.paint(g, posX - (child.getWidth() / 2), posY - (child.getHeight() / 2));
			}
		}
	}

	/**
	 * Converts a percentage value to an integer.
	 *
	 * @param value the percentage value (e.g. "70%")
	 * @return the numeric argument (e.g. 70)
	 */
	private static int parsePercent(String value)
	{
		try
		{
			// Only text ending in "%" is accepted, so "70%" gives 70. No range is enforced, and a
			// null value fails in endsWith.
			if (!value.endsWith("%"))
			{
				throw new IllegalArgumentException("Invalid percentage value (" + value + ")");
			}

			return Integer.parseInt(value.substring(0, value.length() - 1));
		}
		catch (NumberFormatException cause)
		{
			throw new IllegalArgumentException("Invalid percentage value (" + value + ")");
		}
	}

	/**
	 * @see Attributable#setAttribute
	 */
	public void setAttribute(String key, Object value)
	{
		if (key.equals("ratio"))
		{
			this.ratio = parsePercent((String)value);
		}

		else if (key.equals("decal"))
		{
			this.decal = Attribute.toInt(value);
		}

		else if (key.equals("nowrap"))
		{
			this.wrap = !Attribute.toBoolean(value);
		}

		else
		{
			super.setAttribute(key, value);
		}
	}

	/**
	 * @see Attributable#getAttribute
	 */
	public Object getAttribute(String key)
	{
		if (key.equals("ratio"))
		{
			// Returns the value with the "%" so that it parses back through parsePercent.
			return (this.ratio) + "%";
		}

		else if (key.equals("decal"))
		{
			return Attribute.fromInt(this.decal);
		}

		else if (key.equals("nowrap"))
		{
			return Attribute.fromBoolean(!this.wrap);
		}

		else
		{
			return super.getAttribute(key);
		}
	}

	/**
	 * Loads an attributable object from a stream.
	 *
	 * @return the initialized object
	 */
	final Attribute createFrom(AttributeSource attributes)
	{
		// load the component data
		BarrelView result = new BarrelView();
		Container.readAttributes(result, attributes);

		// decode percentage
		String ratioName = attributes.getString("ratio", null);
		int ratioValue = (ratioName == null)
			? -1
			: parsePercent(ratioName);

		if (ratioValue != -1)
		{
			result.ratio = ratioValue;
		}

		// read the inter-item decal
		int decalValue = attributes.getInt("decal", -1);
		// -1 means the key is absent, so an explicit decal of -1 keeps the default 0.
		if (decalValue != -1)
		{
			result.decal = decalValue;
		}

		// check if nowrapping is requested
		boolean wrapEnabled = attributes.getBoolean("nowrap", false);
		// True here means nowrap was requested.
		if (wrapEnabled)
		{
			result.wrap = false;
		}

		return result;
	}
}
