package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A user-visible component in the user interface that can be laid out,
 * painted, and manages its own coordinate system.
 */
public abstract class UiComponent extends Attribute {

    /**
     * Event handler attribute names.
     */
    private static String[] eventNames = {
        "onfocus", "onblur", "onselect", "onunselect", "onfire",
        "onsoft1", "onsoft2", "onkeypress", "onclick", "ondblclick"
    };

    /**
     * This component's parent. Must be a {@link Container} or
     * <code>null</code> for the top-level component.
     */
    private Container parent;

    /**
     * Position of the component, set while painting.
     */
    private int posX = 0, posY = 0;

    /**
     * "width"
     * Fixed width, or -1 if not set. Values below 655 are pixels, larger
     * values are a fraction of the available width in 16 bit fixed point.
     */
    private int fixedWidth = -1;

    /**
     * Similar to {@link #fixedWidth}.
     */
    private int fixedHeight = -1;

    /**
     * The laid out width of this component, including the insets of its
     * own style.
     */
    private int contentWidth;

    /**
     * Similar to {@link #contentWidth}.
     */
    private int contentHeight;

    /**
     * The arrow images indicating focus.
     */
    private static Image[] arrowImages;

    /**
     * "arrows"
     * Bitmask specifying which arrows this component shows. Bits 0..3
     * and 8..11 apply when it has focus, bits 4..7 and 12..15 when it
     * does not have focus. Bits 8..11 (and 12..15) show the arrows in
     * reversed direction.
     */
    private int arrows;

    /**
     * "style"
     * The raw style of the component before computing the effective
     * style.
     */
    private Style style;

    /**
     * "margin"
     * The margin of the component for computing the effective style.
     */
    private Insets margin;

    /**
     * "padding"
     * The padding of the component for computing the effective style.
     */
    private Insets padding;

    /**
     * The effective style of the component including margin and
     * padding. If not <code>null</code>, this style is active during
     * layout and painting of <code>this</code> component.
     */
    private Style computedStyle;

    /**
     * "align" and "valign"
     * The desired horizontal and/or vertical alignment of the component
     * inside its reserved space.
     */
    private int alignment;

    /**
     * "clip"
     * Bitmask specifying how the content of the component is clipped
     * while painting.
     */
    private int clip;

    /**
     * The event handlers that are called whenever an event on the
     * component occurs. The keys are the event names.
     */
    private Hashtable eventHandlers;

    /**
     * "href"
     * URL to open when the FIRE key is released, or <code>null</code>.
     */
    private String href;

    /**
     * "key-mask"
     * Bitmask of key states that this component wants to receive, or
     * -1 if not specified.
     */
    private int keyMask = -1;

    /**
     * "visible"
     * Visibility state of the component: 1 visible, 0 hidden,
     * -1 withdrawn. Only visible components may be focused.
     */
    private int visibility = 1; // VISIBLE

    /**
     * "focus"
     * Marks whether this component is focused.
     */
    private boolean focused = false;

    /**
     * The key code of the last key event with a character that this
     * component handled, or 0. Release events (without character) are
     * only accepted for this key code.
     */
    private int pressedKey = 0;

    /**
     * The layout and paint bounds position of the content within this
     * component.
     */
    private int offsetX, innerX, offsetY, innerY, extraWidth, extraHeight;

    /**
     * Paint position and size of the component without the insets of
     * its style.
     */
    private int absX, absY, boundX, boundY;

    /**
     * Static states for computing paint bounds.
     */
    private static int clipX = 0, clipY = 0;
    private static int clipWidth = Integer.MAX_VALUE, clipHeight = Integer.MAX_VALUE;

    /**
     * Set when this component lay outside the clipping area the last
     * time it was painted. Clipped components cannot be focused.
     */
    private boolean clipped = false;

    /**
     * The scratch instance to hold the arrows layout rectangle.
     */
    private static final Rect arrowRect = new Rect((byte) 0);

    /**
     * Pending arrows that must be painted after the component. Top arrow
     * is (pendingArrows &amp; 8), bottom arrow is (pendingArrows &amp;
     * 4), left arrow is (pendingArrows &amp; 2) and right arrow is
     * (pendingArrows &amp; 1).
     */
    private static int pendingArrows = 0;

    /**
     * The actual x, y, state, and clip values of the pending arrows.
     */
    private static int arrowPos[][] = new int[4][3];
    private static final int arrowClip[][] = new int[4][4];

    /**
     * The names of the keys.
     */
    private static final String[] keyNames = {
        "UP", "DOWN", "LEFT", "RIGHT", "FIRE",
        "SOFT1", "SOFT2", "CLEAR", "SEND", "BACK",
    };

    /**
     * The key state bits of the keys in {@link #keyNames}.
     */
    private static final int[] keyMasks = {
        2, 64,
        4, 32,
        256,
        1048576, 2097152,
        4194304, 8388608, 16777216,
    };

    /**
     * Creates a new component without parent.
     */
    public UiComponent() {
        // The default id is the type name plus the unsigned identity hash in hex. The mask keeps
        // negative hashes from printing a minus sign.
        setName(getTypeName() + "@" +
            Long.toString(System.identityHashCode(this) & 0xFFFFFFFFL, 16));
    }

    /**
     * Declare the attribute and event handler names that can be passed
     * to the {@link #setAttribute} method.
     */
    void writeAttributes(ObjectList names) {
        super.writeAttributes(names);

        names.addKey("parent");
        names.addKey("index");
        names.addKey("width");
        names.addKey("height");
        names.addKey("arrows");
        names.addKey("style");
        names.addKey("margin");
        names.addKey("padding");
        names.addKey("align");
        names.addKey("valign");
        names.addKey("clip");

        names.addAll(eventNames);

        names.addKey("href");
        names.addKey("key-mask");
        names.addKey("modal");
        names.addKey("visible");
        names.addKey("focus");
        names.addKey("withdraw");
    }

    //----------------------------------------------------------------------
    // Basic Component State Manipulation
    //----------------------------------------------------------------------

    /**
     * Returns the root component in the component tree, using the
     * {@link #parent} attribute.
     */
    public final UiComponent getRoot() {
        UiComponent c = this;
        while (c.parent != null) {
            c = c.parent;
        }
        return c;
    }

    /**
     * Sets the parent of this component.
     *
     * @param parent The parent or <code>null</code>
     */
    public void setParent(Container parent) {
        // Reparenting requires clearing the parent first with null. This stops a component from
        // being attached to two containers.
        if (parent != null && this.parent != null) {
            throw new IllegalStateException("Component " + getName() + " has already a parent");
        }
        this.parent = parent;
    }

    /**
     * Returns the parent component.
     *
     * @return The parent component or <code>null</code>
     */
    public final Container getParent() {
        return parent;
    }

    /**
     * Returns the outer X position of this component.
     */
    public final int getX() {
        return posX - offsetX;
    }

    /**
     * Returns the outer Y position of this component.
     */
    public final int getY() {
        return posY - offsetY;
    }

    /**
     * Returns the outer width of this component. Can only be called if
     * the component was previously laid out.
     */
    public final int getWidth() {
        // The result is only valid after layout. Before that, contentWidth and extraWidth are 0
        // and the method returns 0.
        return contentWidth + extraWidth;
    }

    /**
     * Returns the outer height of this component. Can only be called if
     * the component was previously laid out.
     */
    public final int getHeight() {
        return contentHeight + extraHeight;
    }

    /**
     * Sets the new arrows bitmask of this component.
     *
     * @param arrows New arrows bitmask
     */
    public final void setArrows(int arrows) {
        this.arrows = arrows;

        // Load the arrows the first time we use them
        if (this.arrows != 0 && arrowImages == null) {
            try {
                arrowImages = new Image[]{
                Image.createImage("/img/arrow-up.png"),
                Image.createImage("/img/arrow-down.png"),
                Image.createImage("/img/arrow-left.png"),
                Image.createImage("/img/arrow-right.png"),
            };
            } catch (Exception e) {
                // If the images fail to load, arrows are disabled for this component. arrowImages
                // stays null, so the next call to setArrows tries loading again.
                this.arrows = 0;
            }
        }
    }

    /**
     * Returns the arrows bitmask of this component, see
     * {@link #arrows}.
     */
    public final int getArrows() {
        return arrows;
    }

    //----------------------------------------------------------------------
    // CSS Styles
    //----------------------------------------------------------------------

    /**
     * Recompute the effective style cache from all the sources that are
     * involved.
     */
    private void updateStyle() {
        // Without margin or padding, the raw style object itself is shared. Otherwise a copy is
        // made, so the insets never change the shared style.
        if (margin == null && padding == null) {
            computedStyle = style;
        } else {
            computedStyle = (style != null) ? style.copy() : new Style();

            if (margin != null) {
                computedStyle.setMargin(margin);
            }

            if (padding != null) {
                computedStyle.setPadding(padding);
            }
        }
    }

    /**
     * Sets the raw style of the component and updates the effective
     * style.
     *
     * @param style The new style or <code>null</code>
     */
    private void setStyle(Style style) {
        this.style = style;
        updateStyle();
    }

    /**
     * Returns the raw style of the component as set in {@link #setStyle}.
     *
     * @return The style or <code>null</code>
     */
    public final Style getStyle() {
        return style;
    }

    /**
     * Sets the margin and updates the effective style.
     */
    private void setMargin(Insets margin) {
        this.margin = margin;
        updateStyle();
    }

    /**
     * Sets the padding and updates the effective style.
     */
    private void setPadding(Insets padding) {
        this.padding = padding;
        updateStyle();
    }

    /**
     * Returns the alignment flags of this component. This can be used
     * by an enclosing {@link Container} to align the component
     * inside.
     */
    public final int getAlignment() {
        return alignment;
    }

    /**
     * Returns the clip mask of this component. It is taken into account
     * while painting the component to reduce the clipping region.
     */
    public int getClipMode() {
        return clip;
    }

    //----------------------------------------------------------------------
    // Event Handling
    //----------------------------------------------------------------------

    /**
     * Set the event handler for the given event name to the given
     * handler. Set null handler to remove a handler.
     *
     * @param name The name of the event attribute, e.g. "onselect"
     * @param handler The event handler
     */
    public final void setEventHandler(String name, Handler handler) {
        if (handler != null) {
            if (eventHandlers == null) {
                eventHandlers = new Hashtable();
            }
            eventHandlers.put(name, handler);
        } else if (eventHandlers != null) {
            eventHandlers.remove(name);
        }
    }

    /**
     * Returns the event handler for the given event name or
     * <code>null</code>.
     */
    public final Handler getEventHandler(String name) {
        return (eventHandlers == null) ? null : (Handler)eventHandlers.get(name);
    }

    /**
     * Controls the visibility state of the component. A focused
     * component cannot be hidden.
     *
     * @param visible New visibility state
     */
    public final void setVisible(boolean visible) {
        if (!visible && focused) {
            throw new IllegalStateException("Component " + getName() + " is focused");
        }
        this.visibility = visible ? 1 : 0; // VISIBLE : HIDDEN;
    }

    /**
     * Returns whether this component is visible. Only visible
     * components are displayed on the screen.
     *
     * @see #setVisible
     */
    public final boolean isVisible() {
        return (visibility == 1) ? true : false; // VISIBLE;
    }

    /**
     * Controls the withdrawn state of the component. A focused
     * component cannot be withdrawn.
     *
     * @param withdrawn New withdrawn state
     */
    public final void setWithdrawn(boolean withdrawn) {
        if (withdrawn && focused) {
            throw new IllegalStateException("Component " + getName() + " is focused");
        }
        this.visibility = withdrawn ? -1 : 1; // WITHDRAWN : VISIBLE;
    }

    /**
     * Inserts a {@link Transition} in place of <code>this</code>
     * component, and moves <code>this</code> component inside the given
     * transition.
     *
     * @param transition The new parent transition of this component
     */
    public final void addTo(Transition transition) {
        UiComponent c = this;

        // Link transition in place of component and take over its
        // alignment.

        Container parent = c.parent;
        // This expects the component to already have a parent. A top-level component with a null
        // parent fails here.
        int index = parent.indexOfChild(c);
        parent.replaceChild(index, transition);
        parent.invalidate();
        // The component replaces the transition's first child if there is one. Otherwise it is
        // appended, so the transition always ends up holding it at index 0.
        if (((Container) transition).children.size() != 0) {
            transition.replaceChild(0, c);
        } else {
            transition.addChild(c);
        }
        ((UiComponent) transition).alignment = c.alignment;
    }

    /**
     * Unwrap all transitions directly at this position in the
     * hierarchy.
     */
    public final void unwrapContainers() {
        // Each finish call is expected to take the transition out of the parent chain, so the loop
        // ends once the direct parent is no longer a Transition.
        while (parent instanceof Transition) {
            Transition transition = (Transition)parent;
            Listeners.remove(transition);
            transition.finish();
        }
    }

    //----------------------------------------------------------------------
    // Focus Handling
    //----------------------------------------------------------------------

    /**
     * Set the focus state of the component. If focus state does not
     * change, then the call is ignored. This method is called when focus
     * moves to or from a component.
     *
     * @param focused New focus state
     */
    private void setFocused(boolean focused) {
        if (focused == this.focused) {
            return;
        }

        // Visibility is checked before any handler runs. A hidden component never gets onfocus,
        // and this.focused stays unchanged when the call throws.
        if (focused && visibility != 1/*VISIBLE*/) {
            throw new IllegalStateException("Component " + getName() + " is hidden");
        }

        if (focused) {
            // Notify the onfocus event handler
            Handler handler;
            if ((handler = getEventHandler("onfocus")) != null) {
                handler.handle(this, null);
            }
        } else {
            // Notify the onblur event handler
            Handler handler;
            if ((handler = getEventHandler("onblur")) != null) {
                handler.handle(this, null);
            }
        }
        // The flag is set only after the handler returns. While onfocus or onblur runs, the old
        // focus state is still visible to the handler.
        this.focused = focused;
    }

    /**
     * Checks whether this component or an ancestor that passes its focus
     * on to its children has the keyboard focus.
     *
     * @return <code>true</code> if focused, otherwise <code>false</code>
     */
    public final boolean hasFocus() {
        // Test whether this component itself is focused
        if (focused) {
            return true;
        }

        // Walk up the parent container references.
        Container c = parent;
        while (c != null) {
            // Ancestor focus counts only if that container passes its focus on to its children.
            if (((UiComponent)c).focused && c.group) {
                return true;
            }
            c = ((UiComponent)c).parent;
        }
        return false;
    }

    /**
     * Returns whether the component wants to receive the keyboard
     * focus. This is true if it contains a href or if one of the event
     * handlers (except "onclick" and "ondblclick") has been registered
     * using the {@link #setEventHandler} method.
     *
     * @param candidate The optional new focused component candidate, or
     * <code>null</code>
     * @return <code>true</code> if the component wants to get the
     * keyboard focus, otherwise <code>false</code>
     *
     * @see #href
     */
    protected boolean canTakeFocus(UiComponent candidate) {
        // By default, only the component itself can take the focus
        if (candidate != null) {
            return false;
        }

        if (href != null) {
            return true;
        }
        // The last two event names, onclick and ondblclick, are excluded. Those handlers alone do
        // not make a component focusable.
        for (int n = 0; n < eventNames.length - 2; n++) {
            if (getEventHandler(eventNames[n]) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Update the focused flag of this component. Only visible
     * components that are not clipped can take the focus.
     *
     * @param candidate The optional new focused component candidate,
     * see {@link #canTakeFocus}
     * @return The focused state
     */
    final boolean updateFocus(UiComponent candidate) {
        if (visibility != 1/*VISIBLE*/) {
            return false;
        }

        // No component can be focused as long as its clipped
        boolean focusable = !clipped && canTakeFocus((candidate != this) ? candidate : null);

        // A clipped component loses its focus
        if (clipped && focused) {
            unfocus();
        } else {
            setFocused(focusable);
        }
        return focusable;
    }

    /**
     * Called when this component loses the focus through
     * {@link #unfocus}.
     */
    protected void onUnfocus() {
    }

    /**
     * Sets the input focus to this component. No events get forwarded
     * to this component while it does not have the focus.
     *
     * @return <code>true</code> if the component is now focused,
     * otherwise <code>false</code>
     */
    public final boolean focus() {
        if (visibility != 1/*VISIBLE*/) {
            throw new IllegalStateException("Component " + getName() + " is hidden");
        }
        if (clipped) {
            throw new IllegalStateException("Component " + getName() + " is clipped");
        }

        // Abort if we don't take focus
        if (!canTakeFocus(null)) {
            Log.warn("Component " + getName() + " could not be focused");
            return false;
        }

        boolean focusable;
        // The whole tree is updated from the root with this component as the candidate, so other
        // components can drop the focus first. The assignment inside the if condition keeps the
        // result for the return value.
        if ((focusable = getRoot().updateFocus(this)) != false) {
            setFocused(focusable);
        } else {
            Log.warn("Component " + getName() + " could not be focused");
        }
        return focusable;
    }

    /**
     * Removes the input focus from this component. Returns
     * <code>true</code> when the focus was on this component,
     * otherwise <code>false</code>.
     *
     * @return <code>true</code> if the component was focused,
     * otherwise <code>false</code>
     */
    final boolean unfocus() {
        if (focused) {
            onUnfocus();
            setFocused(false);
            return true;
        }
        return false;
    }

    /**
     * Returns the deepest focused component, starting at this one.
     *
     * @return The focused component or <code>null</code>
     */
    public final UiComponent getFocusedChild() {
        if (focused) {
            if (this instanceof Container) {
                Container container = (Container)this;

                int size = container.children.size();
                for (int n = 0; n < size; n++) {
                    UiComponent component;
                    if ((component = container.getChild(n).getFocusedChild()) != null) {
                        return component;
                    }
                }
            }
            return this;
        }

        return null;
    }

    //----------------------------------------------------------------------
    // Key and Pointer Events
    //----------------------------------------------------------------------

    /**
     * Creates a new Handler from the given code.
     */
    static Handler createHandler(Object code, boolean realtime) {
        return new DispatchTarget(realtime, code);
    }

    /**
     * Check whether a key event matches this component.
     *
     * @return <code>true</code> when the key was captured,
     * otherwise <code>false</code>
     */
    protected boolean handleKey(int character, int keyCode, boolean repeated) {
        if (!repeated) {
            // Open the href on the FIRE key.
            Handler handler;
            // Key code 8 is treated as FIRE, and 20 and 21 as SOFT1 and SOFT2, matching the event
            // names used below. The href takes precedence over an onfire handler.
            if (href != null && keyCode == 8 &&
                (handler = createHandler("open", false)) != null) {
                handler.handle(null, href);
                return true;
            }

            // Handle soft1, soft2, and fire events
            switch (keyCode) {
                case 8:
                    if ((handler = getEventHandler("onfire")) != null) {
                        handler.handle(this, "FIRE");
                        return true;
                    }
                    break;
                case 20:
                    if ((handler = getEventHandler("onsoft1")) != null) {
                        handler.handle(this, "SOFT1");
                        return true;
                    }
                    break;
                case 21:
                    if ((handler = getEventHandler("onsoft2")) != null) {
                        handler.handle(this, "SOFT2");
                        return true;
                    }
                    break;
            }
        }

        // Forward the event to the keypress listeners if keymask
        // (if any) matches and there are any handlers.
        Handler handler;
        // Bit keyCode of the mask selects the key. Without an explicit mask, handlers still run,
        // but the event is reported as not captured, so it can propagate further.
        if ((keyMask == -1 || (keyMask & (1 << keyCode)) != 0) && (handler = getEventHandler("onkeypress")) != null) {
            if (character != 0) {
                handler.handle(this, RenderCanvas.getCurrent().getKeyName(character));
            }
            return (keyMask != -1) ? true : false;
        }
        return false;
    }

    /**
     * Dispatch a key event to this focused component.
     *
     * @param character The character of this event or 0
     * @param keyCode The keypad key code of the event
     * @param repeated Whether the key is repeating; passed on to {@link #handleKey}
     * @return <code>true</code> when the key was captured,
     * otherwise <code>false</code>
     */
    public final boolean keyEvent(int character, int keyCode, boolean repeated) {
        if (!focused) {
            return false;
        }

        // An event without character is only accepted for the key code
        // this component handled before.
        if (character == 0 && pressedKey != keyCode) {
            return false;
        }

        boolean handled = handleKey(character, keyCode, repeated);

        // Remember whether this component has handled the key.
        if (character != 0) {
            // The remembered key is cleared when the press was not handled. The matching release
            // is then refused as well.
            pressedKey = (handled ? keyCode : 0);
        }
        return handled;
    }

    /**
     * Check whether a pointer event matches this component.
     *
     * @return <code>true</code> when the event was captured,
     * otherwise <code>false</code>
     */
    protected boolean handlePointer(int dx, int dy, int dz) {
        return false;
    }

    /**
     * Dispatch a pointer event to this focused component.
     *
     * @param dx The horizontal pointer movement
     * @param dy The vertical pointer movement
     * @param dz The third pointer amount, which divides the movement into a velocity
     * @return <code>true</code> when the event was captured,
     * otherwise <code>false</code>
     */
    public final boolean pointerEvent(int dx, int dy, int dz) {
        if (!focused) {
            return false;
        }
        return handlePointer(dx, dy, dz);
    }

    /**
     * Check whether any key that would generate an event is pressed.
     *
     * @return <code>true</code> if any such key is pressed
     */
    public final boolean isKeyDown() {
        // Gather implicit keymask
        int mask = 0;
        if (keyMask == -1) {
            if (getEventHandler("onfire") != null) {
                mask |= 256;
            }
            if (getEventHandler("onsoft1") != null) {
                mask |= 0x100000;
            }
            if (getEventHandler("onsoft2") != null) {
                mask |= 0x200000;
            }
            if (getEventHandler("onkeypress") != null) {
                // An onkeypress handler makes every key relevant, so the mask becomes all bits.
                // The href bit ORed after it has no further effect.
                mask = -1;
            }
            if (href != null) {
                mask |= 0x100;
            }
        } else {
            mask = keyMask;
        }

        // Check for any pressed keys
        return ((RenderCanvas.getCurrent().getKeyStates() & mask) != 0) ? true : false;
    }

    //----------------------------------------------------------------------
    // Layout
    //----------------------------------------------------------------------

    // The cached layout state
    private int minWidthCached = -1, minHeightCached = -1;
    private int minWidthKey = -1, minWidthValue = -1;
    private int minHeightKey = -1, minHeightValue = -1;
    private int prefWidthKey = -1, prefWidthValue = -1;
    private int prefHeightKey = -1, prefHeightValue = -1;
    private int layoutWidth = -1, layoutHeight = -1;
    private final Size layoutSize = new Size((byte) 0);

    /**
     * Reset the cached parts of the layout.
     *
     * @param mustMeasure Set to <code>true</code> to invalidate the
     * parent container as well
     */
    final void resetCache(boolean mustMeasure) {
        minWidthCached = minHeightCached = -1;
        minWidthKey = minHeightKey = -1;
        prefWidthKey = prefHeightKey = -1;
        layoutWidth = layoutHeight = -1;

        // Invalidate parent container
        if (mustMeasure && parent != null) {
            parent.invalidate();
        }
    }

    /**
     * Invalidate cached layout information of this component and all
     * parents, making them recompute their size.
     */
    public void invalidate() {
        resetCache(true);
    }

    /**
     * Checks whether the component was layouted since the last time a
     * property was changed.
     */
    public final boolean isLayouted() {
        return (layoutWidth != -1 && layoutHeight != -1) ? true : false;
    }

    /**
     * Computes a flag of the component for the given direction. The
     * result is cached by {@link #cachedFlag}.
     *
     * @param computeWidth If <code>true</code>, the flag for the
     * vertical direction is computed, otherwise for the horizontal one
     * @return The flag
     */
    protected abstract boolean computeFlag(boolean computeWidth);

    /**
     * Returns the flag of {@link #computeFlag}, using a cache. Returns
     * <code>false</code> when the component has a fixed size in the
     * given direction.
     */
    private boolean focusableValue;
    private boolean focusableResult;
    public final boolean cachedFlag(boolean computeWidth) {
        // A fixed size in a direction short-circuits the check before the cache, so the flag is
        // never stored for that direction.
        if (fixedWidth != -1 && !computeWidth) {
            return false;
        }
        if (fixedHeight != -1 && computeWidth) {
            return false;
        }

        if (computeWidth) {
            // The cache marker is minWidthCached for the true branch and minHeightCached for the
            // false branch. resetCache clears both, so the flags are recomputed after any
            // invalidation.
            if (minWidthCached != -1) {
                return focusableValue;
            }
            minWidthCached = 1;
            return focusableValue = evalFlag(computeWidth);
        }

        if (minHeightCached != -1) {
            return focusableResult;
        }
        minHeightCached = 1;
        return focusableResult = evalFlag(computeWidth);
    }

    private boolean evalFlag(boolean computeWidth) {
        return (visibility != -1/*WITHDRAWN*/) ? computeFlag(computeWidth) : false;
    }

    /**
     * Internal helper to scale size value to fraction of layout size.
     *
     * @param numerator Value in limited fixed point format
     * @param denominator Maximum to scale relative to
     * @return Scaled numerator
     */
    private static int scaleValue(int numerator, int denominator) {
        // Values below 655 are taken as pixels. Anything larger is a fraction of the denominator
        // in 16-bit fixed point. For example, 50% is 32768, and 32768 * 300 >> 16 = 150. Because
        // of this rule, a percentage smaller than 1% (below 655) is read as pixels.
        return (numerator < 655) ? numerator : ((numerator * denominator) >> 16);
    }

    /**
     * Compute either the minimum width or height of the component. If
     * this component has a fixed size, then this method is not needed,
     * as the size is already contained in {@link #fixedWidth} and
     * {@link #fixedHeight}.
     *
     * @param maxWidth Maximum width constraint
     * @param maxHeight Maximum height constraint
     * @param computeWidth If <code>true</code>, the minimum height is
     * computed, otherwise the minimum width
     * @return Minimum width or height as indicated
     */
    protected abstract int computeWidth(int maxWidth, int maxHeight, boolean computeWidth);

    /**
     * Returns the minimum width or height, using a cache.
     *
     * @param maxWidth Maximum width constraint
     * @param maxHeight Maximum height constraint
     */
    public final int measureWidth(int maxWidth, int maxHeight, boolean computeWidth) {
        // The size of components with a fixed width or height is the
        // fixed value, scaled to the maximum size if relative.
        if (fixedWidth != -1 && !computeWidth) {
            return scaleValue(fixedWidth, maxWidth);
        }
        if (fixedHeight != -1 && computeWidth) {
            return scaleValue(fixedHeight, maxHeight);
        }

        // Compute the layout key
        int key = ((maxWidth << 16) | maxHeight) & getCacheMask();

        // Check whether we can use one of the cached layouts
        if (computeWidth) {
            if (minWidthKey == key) {
                return minWidthValue;
            }
            // The key is stored before measuring. If measureWidthInner throws, the stale
            // minWidthValue is later returned for this key until resetCache runs.
            minWidthKey = key;
            return minWidthValue = measureWidthInner(maxWidth, maxHeight, computeWidth);
        }
        if (minHeightKey == key) {
            return minHeightValue;
        }
        minHeightKey = key;
        return minHeightValue = measureWidthInner(maxWidth, maxHeight, computeWidth);
    }

    /**
     * Measure the minimum size requirements of <code>this</code> using
     * the {@link #computeWidth} method.
     *
     * @param maxWidth Maximum width constraint
     * @param maxHeight Maximum height constraint
     */
    private final int measureWidthInner(int maxWidth, int maxHeight, boolean computeWidth) {
        int result = 0;
        if (visibility != -1/*WITHDRAWN*/) {
            if (computedStyle != null) {
                // The style insets are taken off the constraints before the subclass measures, and
                // added back to the result after. Constraints never go below 0.
                maxWidth = Math.max(maxWidth - computedStyle.getHorizontalInsets(), 0);
                maxHeight = Math.max(maxHeight - computedStyle.getVerticalInsets(), 0);
            }

            // Compute the natural size of the component
            result = computeWidth(maxWidth, maxHeight, computeWidth);

            if (computedStyle != null) {
                if (computeWidth) {
                    // In this method computeWidth=true means height, per the abstract method's
                    // contract. That is why the vertical insets are added in this branch.
                    result += computedStyle.getVerticalInsets();
                } else {
                    result += computedStyle.getHorizontalInsets();
                }
            }
        }
        return result;
    }

    /**
     * Compute either the preferred width or height of the component. If
     * this component has a fixed size, then this method is not needed,
     * as the size is already contained in {@link #fixedWidth} and
     * {@link #fixedHeight}.
     *
     * @param availWidth Available layout width
     * @param availHeight Maximum height available for this component
     * @param computeWidth If <code>true</code>, the preferred height is
     * computed, otherwise the preferred width
     * @return Preferred width or height as indicated
     */
    protected abstract int computeHeight(int availWidth, int availHeight, boolean computeWidth);

    /**
     * Returns the preferred width or height, using a cache.
     *
     * @param maxWidth Maximum width constraint
     * @param maxHeight Maximum height constraint
     */
    public final int measureHeight(int maxWidth, int maxHeight, boolean computeWidth) {
        // The size of components with a fixed width or height is the
        // fixed value, scaled to the maximum size if relative.
        if (fixedWidth != -1 && !computeWidth) {
            return scaleValue(fixedWidth, maxWidth);
        }
        if (fixedHeight != -1 && computeWidth) {
            return scaleValue(fixedHeight, maxHeight);
        }

        // Compute the layout key
        int key = ((maxWidth << 16) | maxHeight) & getCacheMask();

        // Check whether we can use one of the cached layouts
        if (computeWidth) {
            if (prefWidthKey == key) {
                return prefWidthValue;
            }
            prefWidthKey = key;
            return prefWidthValue = measureHeightInner(maxWidth, maxHeight, computeWidth);
        }
        if (prefHeightKey == key) {
            return prefHeightValue;
        }
        prefHeightKey = key;
        return prefHeightValue = measureHeightInner(maxWidth, maxHeight, computeWidth);
    }

    /**
     * Measure the preferred size of <code>this</code> component using
     * the {@link #computeHeight} method.
     */
    private int measureHeightInner(int maxWidth, int maxHeight, boolean computeWidth) {
        int result = 0;
        if (visibility != -1/*WITHDRAWN*/) {
            if (computedStyle != null) {
                maxWidth = Math.max(maxWidth - computedStyle.getHorizontalInsets(), 0);
                maxHeight = Math.max(maxHeight - computedStyle.getVerticalInsets(), 0);
            }

            // Compute the natural size of the component
            result = computeHeight(maxWidth, maxHeight, computeWidth);

            if (computedStyle != null) {
                if (computeWidth) {
                    result += computedStyle.getVerticalInsets();
                } else {
                    result += computedStyle.getHorizontalInsets();
                }
            }
        }
        return result;
    }

    /**
     * Returns the bitmask used for the layout cache keys. Can be
     * overwritten to reduce the needed cache size.
     */
    int getCacheMask() {
        return 0x7FFF7FFF;
    }

    /**
     * Implements this method to compute the size and position of all
     * child components. The size of this component is respected, but
     * <code>this</code> component does not have to set its own position
     * and size as that is done automatically by <code>layout</code>.
     * This method is only ever called if the layout size changed and
     * the layout is not up-to-date anymore.
     *
     * @param size Static instance to fill with result layout size
     * @param availWidth Available layout width
     * @param availHeight Maximum height available for this component
     */
    protected abstract void layoutContent(Size size, int availWidth, int availHeight);

    /**
     * Perform a layout operation of <code>this</code> component if
     * necessary. Re-layouts will be performed when the width or height
     * parameters change, otherwise only if the component is not valid,
     * i.e. if a property changes. The upper 16 bits of the parameters
     * optionally hold the size that relative fixed sizes refer to.
     *
     * @param availWidth Available layout width
     * @param availHeight Maximum height available for this component
     */
    public final void layout(int availWidth, int availHeight) {
        // The upper 16 bits hold the reference size for relative fixed sizes. Zero means the
        // available size itself is the reference. For example, 0x00C80064 is 100 available with a
        // reference of 200.
        int minWidth = availWidth >> 16;
        int minHeight = availHeight >> 16;

        availWidth  &= 0xFFFF;
        availHeight &= 0xFFFF;

        // Enforce fixed width
        if (fixedWidth != -1) {
            availWidth = scaleValue(fixedWidth, (minWidth != 0) ? minWidth : availWidth);
        }

        // Enforce fixed height
        if (fixedHeight != -1) {
            availHeight = scaleValue(fixedHeight, (minHeight != 0) ? minHeight : availHeight);
        }

        // The offsets and extra sizes are reset even when the cached layout is reused. An
        // alignment from a previous parent call must not leak into this layout; arrange or
        // alignInside set them again later.
        offsetX = 0;
        offsetY = 0;
        extraWidth = 0;
        extraHeight = 0;

        // Check whether re-layouting is necessary
        int key = ((availWidth << 16) | availHeight) & getCacheMask();
        // The layout size is used as a cache key only after it has been masked. Two sizes that
        // differ only in masked-out bits are treated as equal and skip the relayout.
        int oldKey = ((layoutWidth << 16) | layoutHeight) & getCacheMask();
        if (isLayouted() && oldKey == key) {
            return;
        }

        // Layout the content of this component
        innerX = 0;
        innerY = 0;
        layoutWidth = availWidth;
        layoutHeight = availHeight;
        layoutComponent(availWidth, availHeight);
    }

    /**
     * Computes the size of <code>this</code> component with
     * {@link #layoutContent} and aligns the content inside a fixed
     * width or height.
     *
     * @param availWidth Available layout width
     * @param availHeight Available layout height
     */
    private void layoutComponent(int availWidth, int availHeight) {
        // Position of the component
        absX = posX = 0;
        absY = posY = 0;

        // Size of the component
        boundX = contentWidth = 0;
        boundY = contentHeight = 0;

        // Withdrawn components have no size
        if (visibility != -1/*WITHDRAWN*/) {
            if (computedStyle != null) {
                availWidth  = Math.max(availWidth  - computedStyle.getHorizontalInsets(), 0);
                availHeight = Math.max(availHeight - computedStyle.getVerticalInsets(), 0);
            }

            // Lay out the content
            layoutSize.set(((fixedWidth  != -1) ? availWidth  : 0),
                          ((fixedHeight != -1) ? availHeight : 0));
            layoutContent(layoutSize, availWidth, availHeight);
            contentWidth  = layoutSize.width;
            contentHeight = layoutSize.height;
            if (computedStyle != null) {
                contentWidth  += computedStyle.getHorizontalInsets();
                contentHeight += computedStyle.getVerticalInsets();
            }

            // Enforce fixed width
            if (fixedWidth != -1 && contentWidth < layoutWidth) {
                alignInside(layoutWidth, contentHeight, 0);
                contentWidth += extraWidth;
                innerX += offsetX;
                offsetX = 0;
                extraWidth = 0;
            }

            // Enforce fixed height
            if (fixedHeight != -1 && contentHeight < layoutHeight) {
                alignInside(contentWidth, layoutHeight, 0);
                contentHeight += extraHeight;
                innerY += offsetY;
                offsetY = 0;
                extraHeight = 0;
            }

            // Size without the style insets
            boundX = contentWidth;
            boundY = contentHeight;
            if (computedStyle != null) {
                // boundX and boundY exclude the style insets, while contentWidth and contentHeight
                // include them.
                boundX -= computedStyle.getInsets().left + computedStyle.getInsets().right;
                boundY -= computedStyle.getInsets().top + computedStyle.getInsets().bottom;
            }
        }
    }

    /**
     * Aligns the component inside the given bounds.
     */
    final void arrange(int width, int height) {
        alignInside(width, height, 0);
    }

    /**
     * Align the current position and size of the content inside the
     * given bounds with the given alignment information.
     *
     * @param width Width of the bounds
     * @param height Height of the bounds
     * @param baseline Baseline offset used for baseline alignment
     */
    final void alignInside(int width, int height, int baseline) {
        extraWidth  = width  - contentWidth;
        extraHeight = height - contentHeight;

        // Update X axis offset inside the bounds
        if ((alignment & Graphics.HCENTER) != 0) {
            offsetX = extraWidth / 2;
        } else if ((alignment & Graphics.RIGHT) != 0) {
            offsetX = extraWidth;
        } else {
            offsetX = 0;
        }

        // Update Y axis offset inside the bounds
        if ((alignment & Graphics.VCENTER) != 0) {
            offsetY = extraHeight / 2;
        } else if ((alignment & Graphics.BASELINE) != 0) {
            // With baseline alignment the content is pushed down so that it sits baseline pixels
            // above the bottom. If the space is smaller than baseline, extraHeight is raised to
            // baseline and no offset is applied, so the outer height grows instead.
            if (extraHeight >= baseline) {
                offsetY = extraHeight - baseline;
            } else {
                extraHeight = baseline;
                offsetY = 0;
            }
        } else if ((alignment & Graphics.BOTTOM) != 0) {
            offsetY = extraHeight;
        } else {
            offsetY = 0;
        }
    }

    //----------------------------------------------------------------------
    // Painting
    //----------------------------------------------------------------------

    /**
     * Static helper to set the global clipping variables of the paint
     * methods.
     */
    static void setClipRect(Graphics graphics, int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Intersects the static clipping rectangle with the given rectangle
     * parameters and sets the clipping rectangle of the target graphics
     * context.
     */
    static void intersectClipRect(Graphics graphics, int x, int y, int w, int h) {
        int left = Math.max(x, clipX);
        int right = Math.min(x + w, clipX + clipWidth);
        int top = Math.max(y, clipY);
        int bottom = Math.min(y + h, clipY + clipHeight);
        clipX = left; clipY = top;
        // The intersection never yields a negative size. Disjoint rectangles collapse to an empty
        // clip at the overlap origin.
        clipWidth = Math.max(right - left, 0);
        clipHeight = Math.max(bottom - top, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Returns the X coordinate of the static clipping area.
     */
    static int getClipX() {
        return clipX;
    }

    /**
     * Returns the Y coordinate of the static clipping area.
     */
    static int getClipY() {
        return clipY;
    }

    /**
     * Returns the width of the static clipping area.
     */
    static int getClipWidth() {
        return clipWidth;
    }

    /**
     * Returns the height of the static clipping area.
     */
    static int getClipHeight() {
        return clipHeight;
    }

    /**
     * Draw the content in the given bounds rectangle. This method is
     * called from {@link #paint} after the style background has been
     * painted.
     *
     * @param graphics Graphics for painting
     * @param x X position of the content
     * @param y Y position of the content
     * @param w Width of the content
     * @param h Height of the content
     */
    protected abstract void paintContent(Graphics graphics, int x, int y, int w, int h);

    /**
     * Paints the component with its style and arrows. Components
     * outside of the clipping area are marked as clipped and not
     * painted. The root component sets the initial clipping and draws
     * the pending arrows last.
     *
     * @param graphics Graphics for painting the component
     * @param offsetX Top-left X position of <code>this</code> component
     * @param offsetY Top-left Y position of <code>this</code> component
     */
    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        // Only visible components are painted
        if (visibility != 1/*VISIBLE*/) {
            return;
        }

        // Check assertions
        if (isDetached()) {
            throw new IllegalStateException("Component is disposed");
        }
        if (!isLayouted()) {
            throw new IllegalStateException("Component " + getName() + " is not layouted");
        }

        // Set the initial clipping at the top-level component
        if (parent == null) {
            setClipRect(graphics, offsetX, offsetY, layoutWidth, layoutHeight);
            // Pending arrows from the previous frame are discarded here, before any child can
            // register new ones during this paint pass.
            pendingArrows = 0;
        }

        // Update component-local position variables of the component
        posX = absX = offsetX + this.offsetX;
        posY = absY = offsetY + this.offsetY;
        if (computedStyle != null) {
            absX += computedStyle.getInsets().left;
            absY += computedStyle.getInsets().top;
        }

        // Determine whether painting is necessary at all if we're
        // outside of the clipping area
        int compX = this.posX;
        int compY = this.posY;
        int compWidth = this.contentWidth;
        int compHeight = this.contentHeight;
        int areaX = clipX;
        int areaY = clipY;
        int areaWidth = clipWidth;
        int areaHeight = clipHeight;
        if (compWidth == 0) {
            compWidth++;
            areaWidth++;
        }
        if (compHeight == 0) {
            compHeight++;
            areaHeight++;
        }
        // A zero-size component is widened by one pixel, and so is the clip, so an empty component
        // lying exactly on the clip edge still counts as inside and can keep or take the focus.
        // The result is stored in clipped, which updateFocus and focus read later.
        if (clipped = (compX + compWidth <= areaX || compX >= areaX + areaWidth || compY + compHeight <= areaY || compY >= areaY + areaHeight)) {
            return;
        }

        // Compute absolute paint bounds including the inner offsets
        int _offsetX = offsetX + this.offsetX;
        int _offsetY = offsetY + this.offsetY;

        // Draw the style background
        if (computedStyle != null) {
            computedStyle.paintBackground(graphics, _offsetX, _offsetY, contentWidth, contentHeight);
            _offsetX += computedStyle.getContentOffsetX();
            _offsetY += computedStyle.getContentOffsetY();
        }

        // Inherit the clipping from above, or reduce it when necessary
        int clipX = UiComponent.clipX;
        int clipY = UiComponent.clipY;
        int clipWidth = UiComponent.clipWidth;
        int clipHeight = UiComponent.clipHeight;
        int clip = getClipMode();
        try {
            // Modify the absolute clipping coordinates
            if (clip != 0) {
                int x = clipX, y = clipY, w = clipWidth, h = clipHeight;
                if ((clip & 2) != 0) x = _offsetX;
                if ((clip & 8) != 0) y = _offsetY;
                // The right and bottom clip bits cut at the content's layout size. Otherwise the
                // inherited clip edge is kept while the left or top edge may move.
                if ((clip & 1) != 0) w = _offsetX + layoutSize.width  - x;
                else w = clipX + clipWidth - x;
                if ((clip & 4) != 0) h = _offsetY + layoutSize.height - y;
                else h = clipY + clipHeight - y;
                intersectClipRect(graphics, x, y, w, h);
            }

            // Draw this component, possibly using offsets
            paintContent(graphics, _offsetX + innerX, _offsetY + innerY, layoutSize.width, layoutSize.height);
        } finally {
            // Reset to outer clip coordinates
            if (clip != 0) {
                // Runs in finally so the outer clip is restored even if paintContent throws. The
                // static clip fields would otherwise stay narrowed for every later sibling and for
                // the pending arrows.
                setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
            }
        }

        // Draw the style foreground around the component
        if (computedStyle != null) {
            int x = _offsetX - computedStyle.getContentOffsetX();
            int y = _offsetY - computedStyle.getContentOffsetY();
            computedStyle.paintForeground(graphics, x, y, contentWidth, contentHeight);
        }

        // Register arrows when this component has focus
        if ((arrows & 0x0F0F) != 0 && focused && !layoutSize.isZero()) {
            computeArrowBounds(arrowRect,
                      layoutSize.width / 2, layoutSize.height / 2,
                      layoutSize.width, layoutSize.height);
            drawArrows(_offsetX + arrowRect.x,
                        _offsetY + arrowRect.y,
                        arrowRect.width, arrowRect.height, arrows);
        }
        // Register arrows when this component has no focus
        if ((arrows & 0xF0F0) != 0 && !focused && !layoutSize.isZero()) {
            computeArrowBounds(arrowRect,
                      layoutSize.width / 2, layoutSize.height / 2,
                      layoutSize.width, layoutSize.height);
            drawArrows(_offsetX + arrowRect.x,
                        _offsetY + arrowRect.y,
                        arrowRect.width, arrowRect.height, arrows >> 4);
        }

        // Draw the pending arrows at the root component, after all
        // other components, with their recorded clipping.
        if (parent == null && pendingArrows != 0) {
            // This block runs last in the root's paint, after every child has painted. The arrows
            // therefore appear above all components.
            int bitmask = pendingArrows;
            Graphics g = graphics;
            if ((bitmask & 8) != 0) drawArrow(g, 0);
            if ((bitmask & 4) != 0) drawArrow(g, 1);
            if ((bitmask & 2) != 0) drawArrow(g, 2);
            if ((bitmask & 1) != 0) drawArrow(g, 3);
        }
    }

    /**
     * Fills the Rect instance with the arrow bounds for the given center and size.
     */
    void computeArrowBounds(Rect rect, int x, int y, int w, int h) {
        rect.x = x;
        rect.y = y;
        rect.width = w;
        rect.height = h;
    }

    /**
     * Registers the arrows for this component as pending. They are
     * drawn by the root component to make them appear above all other
     * components.
     *
     * @param x Center x position of the bounding rect
     * @param y Center y position of the bounding rect
     * @param arrows Arrows bitmask to use for the component
     */
    private static void drawArrows(int x, int y, int w, int h, int arrows) {
        int keyStates = RenderCanvas.getCurrent().getKeyStates();

        // Add all 4 regular arrows
        if ((arrows & 8) != 0) addArrow(0, x, y - h/2, (keyStates & 2) != 0);
        if ((arrows & 4) != 0) addArrow(1, x, y + h/2, (keyStates & 0x40) != 0);
        if ((arrows & 2) != 0) addArrow(2, x - w/2, y, (keyStates & 4) != 0);
        if ((arrows & 1) != 0) addArrow(3, x + w/2, y, (keyStates & 0x20) != 0);

        // Add the reversed arrows
        if ((arrows & 0x0800) != 0) addArrow(1, x, y - h/2, (keyStates & 0x40) != 0);
        if ((arrows & 0x0400) != 0) addArrow(0, x, y + h/2, (keyStates & 2) != 0);
        if ((arrows & 0x0200) != 0) addArrow(3, x - w/2, y, (keyStates & 0x20) != 0);
        if ((arrows & 0x0100) != 0) addArrow(2, x + w/2, y, (keyStates & 4) != 0);
    }

    /**
     * Adds an arrow to be painted.
     */
    private static void addArrow(int arrow, int x, int y, boolean pressed) {
        // Bit 3 marks arrow 0 (up) and bit 0 marks arrow 3 (right), which matches the order in
        // which paint tests pendingArrows at the root. A later component that registers the same
        // arrow overwrites the earlier one, so only one arrow per direction is drawn.
        pendingArrows |= 1 << (3 - arrow);
        arrowPos[arrow][0] = x;
        arrowPos[arrow][1] = y;
        arrowPos[arrow][2] = pressed ? 1 : 0;
        // The clip in effect at registration is recorded because the arrow is drawn later, at the
        // root, where the clip has already been reset.
        arrowClip[arrow][0] = clipX;
        arrowClip[arrow][1] = clipY;
        arrowClip[arrow][2] = clipWidth;
        arrowClip[arrow][3] = clipHeight;
    }

    /**
     * Draws the pending arrow with the given index.
     */
    private static void drawArrow(Graphics graphics, int arrow) {
        Image image = arrowImages[arrow];
        int w = image.getWidth();
        int h = image.getHeight();
        setClipRect(graphics, arrowClip[arrow][0], arrowClip[arrow][1],
                    arrowClip[arrow][2], arrowClip[arrow][3]);
        // Each arrow image holds two frames stacked vertically. Row 0 is the normal arrow and row
        // 1 the pressed one. With an image 20 high, a pressed arrow is drawn from source y 10 with
        // height 10.
        graphics.drawRegion(image, 0, arrowPos[arrow][2] * (h / 2), w, h / 2, 0,
            arrowPos[arrow][0], arrowPos[arrow][1], Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Helper method to draw ARGB image data to the given graphics
     * context, clipped to its clipping rectangle.
     *
     * @param g Graphics API to render to
     * @param rgbData ARGB image data
     * @param offset Unused; the data is read from the start of rgbData
     * @param scanlength Scanlength of the image data
     * @param x The target X coordinate of the rendered image
     * @param y The target Y coordinate of the rendered image
     * @param width Width of the image data to render
     * @param height Height of the image data to render
     * @param preserveAlpha If <code>true</code>, transparency is
     * preserved, otherwise the image is rendered opaquely
     */
    public static void drawRGBClipped(Graphics g, int[] rgbData, int offset, int scanlength,
                                      int x, int y, int width, int height, boolean preserveAlpha) {
        int offsetX = 0;
        int offsetY = 0;
        int newWidth = width;
        int newHeight = height;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // Clip on the left side
        if (x < clipX) {
            // The left clip advances the source column by the same amount. The top clip advances
            // the source by whole scanlines, so offsetX + offsetY is a flat index into rgbData.
            newWidth -= clipX - x;
            offsetX  += clipX - x;
            x = clipX;
        }

        // Clip on the top side
        if (y < clipY) {
            newHeight -= clipY - y;
            offsetY   += (clipY - y) * scanlength;
            y = clipY;
        }

        // Clip on the right side
        if (x + newWidth > clipX + clipWidth) {
            newWidth -= (x + newWidth) - (clipX + clipWidth);
        }

        // Clip on the lower side
        if (y + newHeight > clipY + clipHeight) {
            newHeight -= (y + newHeight) - (clipY + clipHeight);
        }

        // Render to the screen if not empty
        if (newWidth > 0 && newHeight > 0) {
            g.drawRGB(rgbData, offsetX + offsetY, scanlength, x, y, newWidth, newHeight, preserveAlpha);
        }
    }

    //----------------------------------------------------------------------
    // Attribute Handling
    //----------------------------------------------------------------------

    /**
     * Parse a percentage value of the form "N%" as a limited fixed
     * point value with 16 fractional bits (i.e. it ranges from 0 to
     * 0x10000).
     */
    private static int parsePercent(String str) {
        try {
            if (!str.endsWith("%")) {
                throw new IllegalArgumentException("Invalid percentage value (" + str + ")");
            }
            // The percentage is shifted by 16 before dividing, to keep precision. For example,
            // "50%" gives (50 << 16) / 100 = 32768. Values below 1% give a result under 655, which
            // scaleValue then reads as pixels.
            return (Integer.parseInt(str.substring(0, str.length() - 1)) << 16) / 100;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid percentage value (" + str + ")");
        }
    }

    /**
     * Parse a horizontal alignment setting.
     */
    private static int parseHAlign(String str) {
        if (str.equals("left")) {
            return Graphics.LEFT;
        } else if (str.equals("center")) {
            return Graphics.HCENTER;
        } else if (str.equals("right")) {
            return Graphics.RIGHT;
        } else {
            throw new IllegalArgumentException("Invalid horizontal alignment (" + str + ")");
        }
    }

    /**
     * Parse a vertical alignment setting.
     */
    private static int parseVAlign(String str) {
        if (str.equals("top")) {
            return Graphics.TOP;
        } else if (str.equals("middle")) {
            return Graphics.VCENTER;
        } else if (str.equals("baseline")) {
            return Graphics.BASELINE;
        } else if (str.equals("bottom")) {
            return Graphics.BOTTOM;
        } else {
            throw new IllegalArgumentException("Invalid vertical alignment (" + str + ")");
        }
    }

    /**
     * Parse an explicit key mask setting.
     */
    private static int parseKeyMask(String keys) {
        int keyMask = 0;
        String[] keyNames = NinePatchImage.split(keys, ',');
        for (int n = 0; n < keyNames.length; n++) {
            int index;
            // An unknown key name rejects the whole mask. Names map to key state bits through
            // keyMasks by position in keyNames.
            if ((index = ArrayUtil.indexOf(UiComponent.keyNames, keyNames[n])) == -1) {
                throw new IllegalArgumentException("Invalid key mask (" + keys + ")");
            }
            keyMask |= keyMasks[index];
        }
        return keyMask;
    }

    /**
     * Converts a dimension value that is either an Integer or a String
     * percentage value (... "100%") to an absolute or percentage value
     * in limited fixed point format.
     */
    private static int parseDimension(Object value) {
        return (value instanceof Integer) ? Attribute.toInt(value) : parsePercent((String)value);
    }

    /**
     * Converts an absolute or percentage value in limited fixed point
     * format to a dimension value that is either an Integer or a String
     * percentage value (... "100%").
     */
    private static Object formatDimension(int value) {
        // This is the inverse of parsePercent and loses precision. For example, 32768 gives (32768
        // * 100) >> 16 = 50, shown as "50%". Laid out pixel sizes of 655 or more also come out as
        // percentages.
        return (value < 655) ? Attribute.fromInt(value) : ((value * 100) >> 16) + "%";
    }

    /**
     * Helper method to read and parse a width/height value.
     *
     * @param attrs The attribute handler to read from
     * @param name The attribute name to read
     * @return The dimension value or -1
     */
    private static int getIntAttr(AttributeSource attrs, String name) {
        try {
            return attrs.getInt(name, -1);
        } catch (Exception e) {
            // It's a percentage value
            return parseDimension(attrs.getObject(name));
        }
    }

    /**
     * Helper method to read and parse a padding/margin value.
     *
     * @param attrs The attribute handler to read from
     * @param name The attribute name to read
     * @return The insets value or <code>null</code>
     */
    private static Insets getBoxAttr(AttributeSource attrs, String name) {
        String s;
        if ((s = attrs.getString(name, null)) == null) {
            return null;
        }
        return new Insets(s);
    }

    /**
     * Set an attribute. See {@link #declareAttributes} for a list of
     * attributes.
     *
     * @param name Name of the property to change
     * @param value New value
     */
    public void setAttribute(String name, Object value) {
        if (name.equals("width")) {
            fixedWidth = parseDimension(value);
        } else if (name.equals("height")) {
            fixedHeight = parseDimension(value);
        } else if (name.equals("arrows")) {
            setArrows(Attribute.toInt(value));
        } else if (name.equals("style")) {
            setStyle((Style)value);
        } else if (name.equals("margin")) {
            setMargin((value != null) ? new Insets((String)value) : null);
        } else if (name.equals("padding")) {
            setPadding((value != null) ? new Insets((String)value) : null);
        } else if (name.equals("align")) {
            // Only the horizontal bits are replaced, so a vertical alignment that is already set
            // survives.
            alignment = (alignment & ~(Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) |
                parseHAlign((String)value);
        } else if (name.equals("valign")) {
            alignment = (alignment & ~(Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM | Graphics.BASELINE)) |
                parseVAlign((String)value);
        } else if (name.equals("clip")) {
            clip = Attribute.toInt(value);
        } else if (ArrayUtil.indexOf(eventNames, name) != -1) {
            setEventHandler(name, (value != null) ? createHandler(value, false) : null);
        } else if (name.equals("href")) {
            href = (String)value;
        } else if (name.equals("key-mask")) {
            keyMask = (value != null) ? parseKeyMask((String)value) : -1;
        } else if (name.equals("modal")) {
            // Nothing to do here
        } else if (name.equals("visible")) {
            setVisible(Attribute.toBoolean(value));
        } else if (name.equals("focus")) {
            if (Attribute.toBoolean(value)) {
                focus();
            } else {
                throw new IllegalArgumentException("Unsupported focus value (" + value + ")");
            }
        } else if (name.equals("withdraw")) {
            setWithdrawn(Attribute.toBoolean(value));
        } else {
            super.setAttribute(name, value);
        }
    }

    /**
     * Returns the value of an attribute. Unknown attribute names are
     * passed on to the super class.
     *
     * @param name Name of the attribute to return a value for
     * @return The value of the attribute
     */
    public Object getAttribute(String name) {
        if (name.equals("root")) {
            return getRoot();
        } else if (name.equals("parent")) {
            return parent;
        } else if (name.equals("index")) {
            return Attribute.fromInt((parent != null) ? parent.indexOfChild(this) : -1);
        } else if (name.equals("width")) {
            return formatDimension(getWidth());
        } else if (name.equals("height")) {
            return formatDimension(getHeight());
        } else if (name.equals("arrows")) {
            return Attribute.fromInt(arrows);
        } else if (name.equals("style")) {
            return style;
        } else if (name.equals("margin")) {
            return (margin != null) ? margin.toString() : null;
        } else if (name.equals("padding")) {
            return (padding != null) ? padding.toString() : null;
        } else if (name.equals("align")) {
            return ((alignment & Graphics.HCENTER) != 0) ? "center" :
                   ((alignment & Graphics.RIGHT) != 0)   ? "right"  : "left";
        } else if (name.equals("valign")) {
            return ((alignment & Graphics.VCENTER) != 0) ? "middle" :
                   ((alignment & Graphics.BASELINE) != 0) ? "baseline" :
                   ((alignment & Graphics.BOTTOM) != 0) ? "bottom" : "top";
        } else if (name.equals("clip")) {
            return Attribute.fromInt(getClipMode());
        } else if (ArrayUtil.indexOf(eventNames, name) != -1) {
            Handler handler;
            return ((handler = getEventHandler(name)) != null) ? handler.toString() : null;
        } else if (name.equals("href")) {
            return href;
        } else if (name.equals("key-mask")) {
            if (keyMask != -1) {
                int value = keyMask;
                String str = "";
                for (int n = 0; n < keyMasks.length; n++) {
                    if ((value & keyMasks[n]) != 0) {
                        if (str.length() != 0) str += ",";
                        str += keyNames[n];
                    }
                }
                return str;
            }
            return null;
        } else if (name.equals("modal")) {
            return Attribute.fromBoolean(false);
        } else if (name.equals("visible")) {
            return Attribute.fromBoolean(isVisible());
        } else if (name.equals("focus")) {
            return Attribute.fromBoolean(hasFocus());
        } else if (name.equals("withdraw")) {
            return Attribute.fromBoolean(visibility == -1/*WITHDRAWN*/);
        } else {
            return super.getAttribute(name);
        }
    }

    //----------------------------------------------------------------------
    // Formatting
    //----------------------------------------------------------------------

    /**
     * Applies the attributes stored in the handler to the given
     * component.
     */
    static void applyAttributes(UiComponent component, AttributeSource attrs) {
        Attribute.loadAttributes(component, attrs);

        // Handle parent/index attributes
        Container parent;
        // Insertion defaults to the end of the parent's children. It runs before size and style
        // are set, and the parent is invalidated so it measures again.
        if ((parent = (Container)attrs.getReference("parent", null)) != null) {
            parent.insertChild(attrs.getInt("index", parent.children.size()), component);
            parent.invalidate();
        }

        // Set optional width/height attributes.
        int width, height;
        if ((width = getIntAttr(attrs, "width")) != -1) {
            component.fixedWidth = width;
        }
        if ((height = getIntAttr(attrs, "height")) != -1) {
            component.fixedHeight = height;
        }

        // Set optional arrows attribute
        int arrows;
        if ((arrows = attrs.getInt("arrows", 0)) != 0) {
            component.setArrows(arrows);
        }

        // Set optional style attribute
        Style style;
        if ((style = (Style)attrs.getReference("style", null)) != null) {
            component.setStyle(style);
        }

        // Set optional margin and padding attributes
        Insets margin, padding;
        if ((margin = getBoxAttr(attrs, "margin")) != null) {
            component.setMargin(margin);
        }
        if ((padding = getBoxAttr(attrs, "padding")) != null) {
            component.setPadding(padding);
        }

        // Set the horizontal and vertical alignment attributes
        String align, valign;
        // The non-short-circuit | makes sure valign is read even when align is present. Both
        // values are combined into a fresh alignment that replaces the old one completely.
        if ((align = attrs.getString("align", null)) != null |
            (valign = attrs.getString("valign", null)) != null) {
            int alignment = 0;
            if (align != null) {
                alignment = parseHAlign(align);
            }
            if (valign != null) {
                alignment |= parseVAlign(valign);
            }
            component.alignment = alignment;
        }

        // Set the clip mode of the component if given
        int clip;
        if ((clip = attrs.getInt("clip", 0)) != 0) {
            component.clip = clip;
        }

        // Register event handlers: a script string (a function name) or a procedure
        for (int n = 0; n < eventNames.length; n++) {
            Object eventHandler;
            if ((eventHandler = attrs.getObject(eventNames[n])) != null) {
                component.setEventHandler(eventNames[n], createHandler(eventHandler, false));
            }
        }

        // Register href handler
        String href;
        if ((href = attrs.getString("href", null)) != null) {
            component.href = href;
        }

        // Register key-mask attribute
        String keyMaskAttr;
        int keyMask;
        // A missing key-mask yields -1 and leaves the component's default mask untouched.
        if ((keyMask = ((keyMaskAttr = attrs.getString("key-mask", null)) == null) ? -1 : parseKeyMask(keyMaskAttr)) != -1) {
            component.keyMask = keyMask;
        }

        // Setup remaining states
        boolean visible;
        // Visibility is applied before focus. Focusing a hidden or withdrawn component throws, so
        // the order matters.
        if (!(visible = attrs.getBoolean("visible", true))) {
            component.setVisible(visible);
        }
        boolean withdrawn;
        if (withdrawn = attrs.getBoolean("withdraw", false)) {
            component.setWithdrawn(withdrawn);
        }
        if (attrs.getBoolean("focus", false)) {
            component.focus();
        }
    }

    /**
     * Runs the given event handler code, either a script string or a
     * {@link Procedure}, with the component id and the argument. Errors
     * are logged.
     *
     * @param code The handler code
     * @param component The component, or <code>null</code>
     * @param arg The argument to pass in addition to <code>component</code>
     */
    static void dispatchEvent(Object code, UiComponent component, Object arg) {
        try {
            Object[] args;
            // Without a component, only the argument is passed. Otherwise the component id comes
            // first, followed by the argument if it is not null.
            if (component == null) {
                args = new Object[] {arg};
            } else if (arg != null) {
                args = new Object[] {component.getName(), arg};
            } else {
                args = new Object[] {component.getName()};
            }

            try {
                // The busy flag is cleared in finally, so it is reset even when the script fails.
                App.setBusy(true);
                try{
                    if (code instanceof String)
                        ScriptEngine.evaluateString((String)code, args, ScriptAttribute.scope);
                    else {
                        ((Procedure)code).funcall(args, ScriptAttribute.scope);
                    }
                }
                
                finally{
                    App.setBusy(false);
                }
            }
            
            catch(LispException ex){
            	Exception cause;
                // A wrapped cause is rethrown in place of the Lisp wrapper, so the log shows the
                // underlying exception. Either way the outer catch logs it and nothing escapes.
                if((cause = ex.cause) != null){
                
                    throw cause;}
                else
                    throw ex;               
            }
        } catch (Throwable t) {
            Log.error(t);
        }
    }

}
