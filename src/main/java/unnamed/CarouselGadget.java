/*
 * Places the child images on an arc and slides the selection between them, drawing the selected
 * image at the front. layoutContent must run before painting. It caches each child's current
 * frame, a copy scaled by frontScale and, in bump mode, the frame's ARGB pixels, and it derives
 * spacing, visibleCount and scaleFactor. Arrow keys or setSelected set direction, a 16.16 offset
 * and the new selectedIndex, then register the gadget so that tick can bring offset back to zero
 * at 300 ms per slot. paintContent reads that offset on every frame to place and size each image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Rotating carousel gadget.
 */

public final class CarouselGadget extends Container implements Listener
{
    /**
     * Always odd, because setItemCount rejects anything else; layoutContent turns it into the
     * number of painted slots.
     */
    private int itemCount;
    private boolean bump;
    private boolean wrapAround;
    /**
     * -1 means nothing is selected; layoutContent picks child 0 once children exist.
     */
    private int selectedIndex = -1;

    // Current animation state :

    private int direction;
    /**
     * Distance still to travel to the selected slot, in 16.16 slots where 65536 is one whole slot;
     * tick moves it toward zero.
     */
    private int offset;

    /**
     * Whether the newly selected child is given focus when the slide ends.
     */
    private boolean animating;

    // Item image cache :

    private Image[] fullImages = null;
    private Image[] images = null;
    private int[][] argbPixels = null;
    private int[] scratchPixels = null;

    private int maxWidth = 0;
    private int maxHeight = 0;

    /**
     * spacing is the horizontal radius of the arc, itemHeight the vertical one, and scaleFactor
     * the angle step per slot; layoutContent sets all four.
     */
    private int spacing = 0;
    private int itemHeight = 0;
    private int visibleCount = 0;
    private int scaleFactor = 0;

    /**
     * Tilt read by interpolate; at 0 every interpolated value takes its middle argument.
     */
    int angle;

    private int frontScale = 0;
    private int sideShift = 0;
    private int bumpThreshold = 0;

    /**
     * Creates a basic carousel.
     */

    public CarouselGadget(int numItems)
    {
        super();

        // An even count throws here, so construction fails. Bump and wrapping start enabled, which
        // lets createFrom apply only the values that differ from these defaults.
        setItemCount(numItems);
        setBump(true);
        wrapAround = true;
    }

    public final String getTypeName()
    {
        return "carousel";
    }

    final void writeAttributes(ObjectList names)
    {
        super.writeAttributes(names);

        names.addKey("items");
        names.addKey("bump");
        names.addKey("nowrap");
    }

    public final void dispose()
    {
        // Drops the image and pixel caches before the container releases its own state.
        fullImages = null;
        images = null;
        argbPixels = null;
        scratchPixels = null;

        super.dispose();
    }

    private void setItemCount(int n)
    {
        // Also rejects negative odd counts, because Java's remainder keeps the sign: -3 % 2 is -1.
        if (n % 2 != 1)
        {
            throw new IllegalArgumentException("Invalid number of items (must be odd)");
        }

        itemCount = n;
    }

    private void setBump(boolean bump)
    {
        this.bump = bump;

        if (bump)
        {
            // The values are 16.16 factors used as (size * factor) >> 16, so 49152 draws
            // off-centre images at three quarters of their size; without bump the factor is 65536,
            // which means full size.
            frontScale = 49152;
            sideShift = 98304;
            bumpThreshold = 53542;
        }
        else
        {
            frontScale = 65536;
            sideShift = 0;
            bumpThreshold = 32768;
        }
    }

    /**
     * With no candidate, selectedIndex is first clamped to the last child, or to -1 when there are
     * no children, and the selected child is then offered focus. The first child whose updateFocus
     * accepts becomes the selection. The old selection is unfocused only when its index is past
     * the accepting child. If no child accepts, the container decides.
     */
    protected final boolean canTakeFocus(final UiComponent candidate)
    {
        final UiComponent orig = candidate;

        UiComponent c = candidate;
        int i;
        int cnt;
        int oldSel;

        if (c == null)
        {
            if (selectedIndex >= children.size())
            {
                selectedIndex = children.size() - 1;
                changeSelection(selectedIndex);
            }

            if (selectedIndex != -1)
            {
                c = getChild(selectedIndex);
            }
        }

        for (i = 0, cnt = children.size(); i < cnt; ++i)
        {
            if (getChild(i).updateFocus(c))
            {
                oldSel = selectedIndex;
                if (oldSel > i)
                {
                    getChild(oldSel).unfocus();
                }
                selectedIndex = i;
                changeSelection(selectedIndex);

                return true;
            }
        }

        return super.canTakeFocus(orig);
    }

    protected final void onUnfocus()
    {
        // Takes focus away from the selected child before the container's own unfocus handling
        // runs.
        if (selectedIndex != -1)
        {
            getChild(selectedIndex).unfocus();
        }
        super.onUnfocus();
    }

    /**
     * Animates focus from the current item to the specified one.
     */

    protected final boolean setSelected(int index)
    {
        boolean wasFocused = false;
        int cnt;
        int dist0;

        if (selectedIndex != -1)
        {
            wasFocused = getChild(selectedIndex).unfocus();
        }

        // Before layout there are no positions to animate, so the index is simply stored, and
        // focus moves to the new child only if the old child had it.
        if (!isLayouted())
        {
            selectedIndex = index;
            changeSelection(selectedIndex);

            if (wasFocused)
            {
                getChild(selectedIndex).updateFocus(null);
            }

            return true;
        }

        // Lets selectedIndex leave 0..cnt-1 so that the slide takes the shorter way round. Example
        // with cnt 7, moving from 6 to 0: 0 + 7 - 6 = 1 is less than 6, so selectedIndex becomes
        // -1, direction becomes 1 and offset grows by 65536, one slot.
        if (wrapAround)
        {
            cnt = children.size();

            if (index < selectedIndex)
            {
                dist0 = selectedIndex - index;
                if (index + cnt - selectedIndex < dist0)
                {
                    selectedIndex -= cnt;
                }
            }
            else
            {
                dist0 = index - selectedIndex;
                if (selectedIndex - (index - cnt) < dist0)
                {
                    selectedIndex += cnt;
                }
            }
        }

        direction = (index >= selectedIndex) ? 1 : -1;
        offset += (index - selectedIndex) << 16;
        // The new child receives focus at the end of the slide only if the old child had focus.
        animating = wasFocused;

        selectedIndex = index;
        changeSelection(selectedIndex);

        // Registers for tick callbacks, which drive the slide.
        Listeners.add(this);
        return true;
    }

    protected final boolean handleKey(int keyCode, int type, boolean repeated)
    {
        // The selected child gets the first chance to handle the key.
        if (selectedIndex != -1 && getChild(selectedIndex).keyEvent(keyCode, type, repeated))
        {
            return true;
        }

        switch (type)
        {
            case RenderCanvas.LEFT:
            {
                // When advanceKey returns false (an end reached without wrapping), the container
                // handles the key instead.
                if (advanceKey(true)) return true;
                break;
            }
            case RenderCanvas.RIGHT:
            {
                if (advanceKey(false)) return true;
                break;
            }
        }

        return super.handleKey(keyCode, type, repeated);
    }

    protected final boolean handlePointer(int dx, int dy, int dz)
    {
        return false;
    }

    protected final boolean computeFlag(boolean selected)
    {
        if (selected)
        {
            return false;
        }

        return true;
    }

    protected final int computeWidth(int availWidth, int availHeight, boolean match0)
    {
        int max = 0;
        int i;
        int n;
        int w;

        // Measures each child with no size limits and keeps the widest, so the carousel reserves
        // room for its largest item.
        for (i = 0, n = children.size(); i < n; ++i)
        {
            if ((w = getChild(i).measureWidth(0, 0, match0)) > max)
            {
                max = w;
            }
        }

        return max;
    }

    protected final int computeHeight(int availWidth, int availHeight, boolean match0)
    {
        int max = 0;
        int i;
        int n;
        int h;

        // Same pass for heights, keeping the tallest child.
        for (i = 0, n = children.size(); i < n; ++i)
        {
            if ((h = getChild(i).measureHeight(0, 0, match0)) > max)
            {
                max = h;
            }
        }

        return match0 ? max : FixedMath.max(availWidth, max);
    }

    final int getBaseline()
    {
        return 0x7FFF0000;
    }

    protected final void layoutContent(Size size, int width, int height)
    {
        int i;
        int n;
        UiComponent c;
        int fullWidth;
        int fullHeight;

        Image img;
        int imgWidth;
        int imgHeight;
        int[] pixels;

        n = children.size();

        fullImages = new Image[n];
        images = new Image[n];
        argbPixels = bump ? new int[n][] : null;
        scratchPixels = null;

        maxWidth = 0;
        maxHeight = 0;

        for (i = 0; i < n; ++i)
        {
            (c = getChild(i)).layout(0, 0);

            // Only image children are allowed. Throwing here aborts the layout and leaves the
            // caches partly filled.
            if (!(c instanceof ImageComponent))
            {
                throw new IllegalArgumentException("Only <img> is authorized in <carousel>");
            }

            img = ((ImageComponent)c).getCurrentFrame();

            imgWidth = img.getWidth();
            imgHeight = img.getHeight();

            // With frontScale 49152, an 80×40 frame is scaled to 60×30.
            fullWidth = (imgWidth * frontScale) >> 16;
            fullHeight = (imgHeight * frontScale) >> 16;

            fullImages[i] = RecordStoreFileSystem.scaleImage(img, fullWidth, fullHeight, false);
            images[i] = img;

            if (argbPixels != null)
            {
                // The raw pixels are kept only in bump mode, where paintContent rescales them on
                // every frame.
                pixels = App.allocate(imgWidth * imgHeight);

                img.getRGB(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);
                argbPixels[i] = pixels;
            }

            if (imgWidth > maxWidth) maxWidth = imgWidth;
            if (imgHeight > maxHeight) maxHeight = imgHeight;
        }

        // Example: width 200 and maxWidth 60 give spacing max(130, 60) = 130, and size.width
        // becomes 2 * 130 - 60 = 200.
        spacing = FixedMath.max((width / 2) + (maxWidth / 2), maxWidth);
        itemHeight = maxHeight;

        if (selectedIndex == -1)
        {
            selectedIndex = ((n > 0) ? 0 : -1);
            changeSelection(selectedIndex);
        }

        size.width = 2 * spacing - maxWidth;
        size.height = maxHeight;

        // n is reused here. For itemCount 5, n is 12, so visibleCount is 7 (slots -3..3) and
        // scaleFactor is 2048 / 12 = 170 angle units per slot.
        n = 2 * (itemCount + 1);
        visibleCount = (n / 2) + 1;
        scaleFactor = 2048 / n;
    }

    /**
     * Called when a left or right key is pressed.
     */

    private boolean advanceKey(boolean left)
    {
        int last;
        int cnt;

        // A key pressed during a slide is consumed and dropped, not queued.
        if (direction != 0)
        {
            return true;
        }

        cnt = children.size();

        if (cnt == 0)
        {
            // With no children, the key counts as handled only when wrapping is on.
            return wrapAround;
        }

        if (!wrapAround)
        {
            // Finds the end item in the pressed direction. For cnt 5 the left end is mod(-2, 5) =
            // 3 and the right end is 2, which matches paintContent's window -2..2 with index 0 in
            // the middle.
            last = FixedMath.mod((left ? 0 : cnt - 1) - ((cnt - 1) / 2), cnt);

            if (selectedIndex == last)
            {
                return false;
            }
        }

        if (selectedIndex != -1)
        {
            getChild(selectedIndex).unfocus();
        }

        direction = left ? -1 : 1;
        // The slide starts one whole slot away. selectedIndex moves to the target at once, so it
        // already names the target during the animation.
        offset = direction << 16;
        animating = true;

        selectedIndex = FixedMath.mod(selectedIndex + direction, cnt);
        changeSelection(selectedIndex);

        Listeners.add(this);
        return true;
    }

    public final boolean tick(final int elapsed)
    {
        final int animTime = 300;
        // The fraction of a slot covered in this tick, in 16.16: 30 ms gives 65536 * 30 / 300 =
        // 6553, about a tenth of a slot.
        final int step = (elapsed << 16) / animTime;

        int cnt;
        int flag;

        offset -= (direction * step);

        // offset has not yet crossed zero, so the slide continues.
        if (direction * offset > 0)
        {
            return true;
        }

        cnt = children.size();

        // Key state bit of the direction currently animated (left or right).
        flag = (direction < 0) ? 4 : 32;

        if ((RenderCanvas.getCurrent().getKeyStates() & flag) != 0)
        {
            // While the key is still held, the slide chains into the next slot unless the end has
            // been reached without wrapping. Adding a slot to offset keeps the overshoot, so the
            // motion does not jump.
            int last = FixedMath.mod((direction < 0 ? 0 : cnt - 1) - ((cnt - 1) / 2), cnt);

            if (wrapAround || (selectedIndex != last))
            {
                selectedIndex = FixedMath.mod(selectedIndex + direction, cnt);
                changeSelection(selectedIndex);

                offset += (direction << 16);
                return true;
            }
        }

        // The slide is over: the new child gets focus if the old child had it, and the state is
        // reset so that keys are accepted again.
        if (animating)
        {
            getChild(selectedIndex).updateFocus(null);
        }

        direction = 0;
        offset = 0;
        animating = false;

        return false;
    }

    /**
     * Interpolates between the given value and 20 depending on the angle.
     */

    private int scaleX(int v)
    {
        return interpolate(v, 20, 20);
    }

    /**
     * At angle 0 the result is mid. A positive angle interpolates linearly from mid toward to over
     * 0..65536. A negative angle has 65536 added, then goes from from to mid with an extra sine
     * term whose argument is scaled to 0..1024. Example: angle 32768 turns interpolate(0, s, 4s)
     * into s + 1.5s = 2.5s.
     */
    private int interpolate(int from, int mid, int to)
    {
        int off = angle;

        if (off == 0)
        {
            return mid;
        }

        final int scale = 65536;

        int v1 = (off < 0) ? from : mid;
        int v2 = (off < 0) ? mid : to;

        if (off < 0)
        {
            off += scale;
            return v1 + off * (v2 - v1) / scale + ((v2 - v1) / 2 * FixedMath.sin((off << 10) / scale) >> 16);
        }

        return v1 + off * (v2 - v1) / scale;
    }

    final void computeArrowBounds(Rect r, int x, int y, int w, int h)
    {
        // At angle 0, r.y is maxHeight / 2, and width and height are maxWidth + 20 and maxHeight +
        // 20.
        final int oy = interpolate(240, 0, -240);
        final int shrinkX = scaleX(-maxWidth);
        final int shrinkY = scaleX(-maxHeight);

        r.x = x;
        r.y = oy + maxHeight / 2;
        r.width = shrinkX + maxWidth;
        r.height = shrinkY + maxHeight;
    }

    public final int getClipMode()
    {
        return super.getClipMode() | 3;
    }

    protected final void paintContent(Graphics g, int ax, int ay, final int w, final int h)
    {
        int off;
        int oy;
        int arcX;
        int arcY;

        int rot;
        int ang;
        int sel;
        int cnt;
        int i;
        int X;
        int Y;
        int scale;

        int[] pixels;
        Image img;
        int imgWidth;
        int imgHeight;
        int scaledWidth;
        int scaledHeight;

        // At angle 0, oy is 0 and the arc radii are spacing and itemHeight.
        oy = interpolate(240, 0, -240);

        arcX = interpolate(0, spacing, 4 * spacing);
        arcY = interpolate(0, itemHeight, 4 * itemHeight);

        cnt = children.size();

        if (cnt == 0)
        {
            return;
        }

        // With visibleCount 7, rot runs -3, 3, -2, 2, -1, 1, 0. Slots are drawn outermost first,
        // so the selected item is drawn last and ends up on top.
        for (sel = visibleCount; sel > 0; --sel)
        {
            // Slots are drawn from the outermost inwards, alternating sides.
            rot = (sel % 2 != 0) ? -sel / 2 : sel / 2;

            // While more than bumpThreshold of the slide remains, the middle three slots are
            // reordered so that rot -direction is drawn last. That slot is where the previously
            // selected item still sits near the centre.
            if (FixedMath.abs(offset) > bumpThreshold)
            {
                if (rot == 0) rot = -direction;
                else if (rot == 1) rot = 0;
                else if (rot == -1) rot = direction;
            }

            // Without wrapping, only indices inside a cnt-wide window centred on 0 (shifted by cnt
            // when selectedIndex has moved past it) are drawn, so no item appears twice.
            if (!wrapAround)
            {
                int minIndex = -((cnt - 1) / 2);
                int maxIndex = minIndex + (cnt - 1);

                if (selectedIndex >= maxIndex + 1)
                {
                    minIndex += cnt;
                    maxIndex += cnt;
                }

                if ((selectedIndex + rot) < minIndex || (selectedIndex + rot) > maxIndex)
                {
                    continue;
                }
            }

            // Example: offset 0, rot 2 and scaleFactor 170 give ang 340; at an absolute value of
            // 512 or more the slot is skipped.
            ang = ((offset + (rot << 16)) * scaleFactor) >> 16;

            if (FixedMath.abs(ang) >= 512)
            {
                continue;
            }

            // The sine of ang sets the horizontal displacement from the centre line w / 2, and the
            // cosine sets the vertical one along the arc.
            X = ax + ((arcX * FixedMath.sin(ang)) >> 16) + w / 2;
            Y = ay + oy - ((arcY * FixedMath.cos(ang)) >> 16) + arcY + maxHeight / 2;

            i = FixedMath.mod(selectedIndex + rot, cnt);

            // off is the distance from the front in 16.16 slots: ang 85 with scaleFactor 170 gives
            // 32768, which is half a slot.
            off = (FixedMath.abs(ang) << 16) / scaleFactor;

            // The front item (off 0) uses the unscaled frame and other items use the pre-scaled
            // copy. Per-frame rescaling happens only in bump mode, for items strictly between 0
            // and 1 slot from the front.
            if (!bump || off <= 0 || off >= 65536)
            {
                img = ((off != 0) ? fullImages : images)[i];
                g.drawImage(img, X - img.getWidth() / 2, Y - img.getHeight() / 2, 0);

                continue;
            }

            // For the item on the side named by direction (during a slide, the item approaching
            // the front), off is reduced by a sine term weighted by sideShift, so the item grows
            // earlier.
            if ((direction > 0) == (ang > 0))
            {
                off -= (int) ((long) sideShift * FixedMath.sin(1024 * (65536 - off) >> 16) >> 16);
            }

            // Interpolates from full size at off 0 to frontScale at one slot. Example: off 32768
            // and frontScale 49152 give 65536 - 8192 = 57344.
            scale = 65536 - (((65536 - frontScale) * off) >> 16);

            pixels = argbPixels[i];
            imgWidth = images[i].getWidth();
            imgHeight = images[i].getHeight();

            scaledWidth = (imgWidth * scale) >> 16;
            scaledHeight = (imgHeight * scale) >> 16;

            // The scratch buffer only grows, so it is reused for every smaller image.
            if (scratchPixels == null || scratchPixels.length < scaledWidth * scaledHeight)
            {
                scratchPixels = App.allocate(scaledWidth * scaledHeight);
            }

            ScriptEngine.scaleRgb(pixels, imgWidth, imgHeight, scratchPixels, scaledWidth, scaledHeight);
            UiComponent.drawRGBClipped(g, scratchPixels, 0, scaledWidth, X - scaledWidth / 2, Y - scaledHeight / 2,
                                scaledWidth, scaledHeight, true);
        }
    }

    public final void setAttribute(String name, Object value)
    {
        // items goes through setItemCount, so an even value throws. nowrap is stored inverted, as
        // wrapAround.
        if (name.equals("items"))
        {
            setItemCount(Attribute.toInt(value));
            return;
        }

        if (name.equals("bump"))
        {
            setBump(Attribute.toBoolean(value));
            return;
        }

        if (name.equals("nowrap"))
        {
            wrapAround = !Attribute.toBoolean(value);
            return;
        }

        super.setAttribute(name, value);
    }

    public final Object getAttribute(String name)
    {
        if (name.equals("items"))
            return Attribute.fromInt(itemCount);
        if (name.equals("bump"))
            return Attribute.fromBoolean(bump);
        if (name.equals("nowrap"))
            return Attribute.fromBoolean(!wrapAround);

        return super.getAttribute(name);
    }

    final Attribute createFrom(AttributeSource attributes)
    {
        final CarouselGadget ch;

        // items is required. bump and nowrap are written only when they differ from the defaults
        // the constructor already set.
        final int numItems = attributes.getRequiredInt("items");

        readAttributes(ch = new CarouselGadget(numItems), attributes);

        boolean val;

        val = attributes.getBoolean("bump", true);
        if (val != true) ch.setBump(val);

        val = !attributes.getBoolean("nowrap", false);
        if (val != true) ch.wrapAround = val;

        return ch;
    }
}
