/*
 * Shows one child through a clipped viewport and moves it by keys or by pointer flings.
 * layoutContent measures the child, decides which scrollbars are needed, sizes the viewport and
 * clamps the offsets. paintContent records the viewport's screen position, which handleKey later
 * compares with the focused child's bounds. handleKey moves the targets and handlePointer sets
 * velocities, both registering the pane with Listeners, and tick advances the offsets, returning
 * false once motion has stopped.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scrolls its single child inside a viewport. scrollX/scrollY hold the painted scroll position
 * and targetX/targetY the position key scrolling is heading for, both in 16.16 fixed point.
 */
public final class ScrollPane extends SingleChildContainer implements Listener {
    /**
     * Supplies the scrollbar thickness, insets and painting; it is ScrollbarElement.NONE until the
     * "scrollbar" attribute sets one.
     */
    private ScrollbarElement scrollbar;
    /**
     * Screen position of the viewport, stored on each paint and read by handleKey; it is 0 before
     * the first paint.
     */
    private int viewX, viewY;
    /**
     * Viewport size in pixels, computed in layoutContent without the scrollbar strips.
     */
    private int viewWidth, viewHeight;
    private int scrollX, scrollY;
    private int targetX, targetY;
    /**
     * Non-zero velocities (16.16 per step) mean a pointer fling is running, and tick then
     * ignores the targets.
     */
    private int verticalVelocity = 0;
    private int horizontalVelocity = 0;
    private boolean verticalScroll, horizontalScroll;

    public ScrollPane() {
        scrollbar = ScrollbarElement.NONE;
    }

    public final String getTypeName() {
        return "scroller";
    }

    final void writeAttributes(ObjectList writer) {
        super.writeAttributes(writer);

        writer.addKey("scrollbar");
        writer.addKey("dx");
        writer.addKey("dy");
    }

    /**
     * Takes whole-pixel offsets and sets both the target and the painted position, so the jump is
     * immediate with no animation; for example, 10 becomes 655360. Either value at 655 or above
     * throws.
     */
    private void setPercentOffset(int percentX, int percentY) {
        final int FULL_WIDTH_P = 655;

        if (percentX < FULL_WIDTH_P && percentY < FULL_WIDTH_P) {
            // Offsets are kept in 16.16 fixed point
            targetX = percentX << 16;
            targetY = percentY << 16;
            scrollX = targetX;
            scrollY = targetY;

            return;
        }

        throw new IllegalArgumentException("Percentage support is not yet supported");
    }

    /**
     * With no component excluded, a pane whose content scrolls on either axis can take focus
     * itself even when nothing inside it can.
     */
    protected final boolean canTakeFocus(UiComponent exclude) {
        if (super.canTakeFocus(exclude)) {
            return true;
        }

        return exclude == null && (verticalScroll || horizontalScroll);
    }

    /**
     * The child sees the key first; the pane then scrolls only when the child ignored the key or
     * the focused child's edge lies outside the viewport.
     */
    protected final boolean handleKey(int character, int key, boolean repeated) {
        UiComponent selectedChild = getOnlyChild();
        boolean childHandled = selectedChild.keyEvent(character, key, repeated);

        UiComponent focusedChild = getFocusedChild();

        if (verticalScroll) {
            int scrollBottom = viewY + viewHeight;
            // viewBottom keeps the viewport bottom, and scrollBottom is reused for the focused
            // child's bottom.
            int viewBottom = scrollBottom;
            int scrollTop = focusedChild.getY();
            scrollBottom = scrollTop + focusedChild.getHeight();

            int childHeight, childTop, contentHeight;
            switch (key) {
            case RenderCanvas.UP:
                // Scrolls up by 15 pixels by default. When the focused child's top is above the
                // viewport but its bottom is inside, the step instead just reveals that top.
                // Example: viewY 100, viewHeight 50, focused top 90 and bottom 120 give a step of
                // min(11, 50) = 11, and the target never goes below 0.
                if (!(childHandled && scrollTop >= viewY)) {
                    int i = 15;
                    if (scrollTop < viewY) {
                        if (scrollBottom < viewBottom) {
                            i = FixedMath.min(viewY - scrollTop + 1, viewHeight);
                        }
                    }

                    targetY = FixedMath.max(scrollY - (i << 16), 0);
                }
                break;
            case RenderCanvas.DOWN:
                // The same rule applies downwards, with the target capped at the child's height
                // minus the viewport height. Example: view bottom 150, focused top 120 and bottom
                // 170 give a step of 21.
                if (!(childHandled && scrollBottom <= viewBottom)) {
                    childHeight = selectedChild.getHeight();
                    contentHeight = childHeight - viewHeight;

                    childTop = 15;
                    if (scrollTop > viewY) {
                        if (scrollBottom > viewBottom) {
                            childTop = FixedMath.min(scrollBottom - viewBottom + 1, viewHeight);
                        }
                    }

                    targetY = FixedMath.min(scrollY + (childTop << 16), contentHeight << 16);
                }
                break;
            }
        }

        if (horizontalScroll) {
            int scrollRight = viewX + viewWidth;
            int viewRight = scrollRight;
            int scrollLeft = focusedChild.getX();
            scrollRight = scrollLeft + focusedChild.getWidth();

            int contentWidth, childWidth;
            switch (key) {
            case RenderCanvas.LEFT:
                // The horizontal case mirrors the vertical one, with the left edge, a 15-pixel
                // default step and a floor of 0.
                if (!(childHandled && scrollLeft >= viewX)) {
                    childWidth = 15;
                    if (scrollLeft < viewX) {
                        if (scrollRight < viewRight) {
                            childWidth = FixedMath.min(viewX - scrollLeft + 1, viewWidth);
                        }
                    }

                    targetX = FixedMath.max(scrollX - (childWidth << 16), 0);
                }
                break;
            case RenderCanvas.RIGHT:
                if (!(childHandled && scrollRight <= viewRight)) {
                    childWidth = selectedChild.getWidth();
                    contentWidth = childWidth - viewWidth;

                    childWidth = 15;
                    if (scrollLeft > viewX) {
                        if (scrollRight > viewRight) {
                            childWidth = FixedMath.min(scrollRight - viewRight + 1, viewWidth);
                        }
                    }

                    targetX = FixedMath.min(scrollX + (childWidth << 16), contentWidth << 16);
                }
                break;
            }
        }

        boolean animating;
        // A target that now differs from the painted position means an animation is needed, so the
        // pane registers with Listeners and consumes the key.
        if (!(scrollX != targetX || scrollY != targetY)) {
            animating = false;
        } else {
            animating = true;
            Listeners.add(this);
        }

        // Only a key that the child did not use and that started no scrolling is passed on to the
        // inherited handling.
        if (!animating && !childHandled) {
            return super.handleKey(character, key, repeated);
        }

        return true;
    }

    /**
     * dx is used as the horizontal amount and dy as the vertical one, each divided by dz into a
     * 16.16 velocity. Example: dx 30 and dz 10 give 196608 (3 << 16). When dz is 0, the velocity
     * is left unchanged but the event is still consumed.
     */
    protected final boolean handlePointer(int dx, int dy, int dz) {
        // The child handles the pointer first; any motion along a scrollable axis consumes the
        // event even if the child did not.
        boolean scrolled = getOnlyChild().handlePointer(dx, dy, dz);

        if (horizontalScroll && dx != 0) {
            if (dz != 0) {
                horizontalVelocity = (dx << 16) / dz;
                Listeners.add(this);
            }

            scrolled = true;
        }

        if (verticalScroll && dy != 0) {
            if (dz != 0) {
                verticalVelocity = (dy << 16) / dz;
                Listeners.add(this);
            }

            scrolled = true;
        }

        if (scrolled) {
            return true;
        }

        return super.handlePointer(dx, dy, dz);
    }

    /**
     * The child's measured width is capped by one scrollbar metric and a second metric is added;
     * byContent selects whether the height or the width metrics of the scrollbar are used.
     */
    protected final int computeWidth(int availableWidth, int availableHeight, boolean byContent) {
        int newWidth = getOnlyChild().measureWidth(availableWidth, availableHeight, byContent);

        if (byContent) {
            return FixedMath.min(newWidth, scrollbar.getHeight(true)) + scrollbar.getHeight(false);
        } else {
            return FixedMath.min(newWidth, scrollbar.getWidth(false)) + scrollbar.getWidth(true);
        }

    }

    /**
     * Unlike the width, the child's height is not capped; only a scrollbar metric is added.
     */
    protected final int computeHeight(int availableWidth, int availableHeight, boolean byContent) {
        int newHeight = getOnlyChild().measureHeight(availableWidth, availableHeight, byContent);

        if (byContent) {
            return newHeight + scrollbar.getHeight(false);
        } else {
            return newHeight + scrollbar.getWidth(true);
        }
    }

    protected final void layoutContent(Size containerSize, int availableWidth, int availableHeight) {
        // The decision to show scrollbars or not has to be made based on the
        // content size, but that decision has an impact on the viewport size,
        // which in turn may change the content size.

        int sw = scrollbar.getWidth(true);
        int sh = scrollbar.getHeight(false);

        UiComponent selectedChild = getOnlyChild();

        // Reserve room for a vertical scrollbar if the child is higher than the available height
        int childHeightIterative = selectedChild.measureHeight(availableWidth, availableHeight, true);
        // Example: availableHeight 100 and a child measuring 150 high lay the child out in
        // availableWidth - sw.
        int childAvailWidth = childHeightIterative > availableHeight ? availableWidth - sw : availableWidth;
        selectedChild.layout(childAvailWidth, availableHeight);

        int contentWidth = selectedChild.getWidth();
        int contentHeight = selectedChild.getHeight();
        // Each axis scrolls when the content exceeds the space. When the content also overflows
        // the other axis, that axis's bar shrinks the space first. Example: space 100 by 100, sw =
        // sh = 10, content 95 wide and 105 high: vertical because 105 > 100, then horizontal
        // because 95 > 100 - 10, so both bars show.
        verticalScroll = contentWidth > availableWidth ? contentHeight > availableHeight - sh : contentHeight > availableHeight;
        horizontalScroll = contentHeight > availableHeight ? contentWidth > availableWidth - sw : contentWidth > availableWidth;

        // If any scrollbar is shown, the child is laid out again in the space left by the scrollbars
        if (verticalScroll || horizontalScroll) {
            if (verticalScroll && horizontalScroll) {
                childAvailWidth = availableWidth - sw;
                childHeightIterative = availableHeight - sh;
            } else if (verticalScroll) {
                childAvailWidth = availableWidth - sw;
                childHeightIterative = availableHeight;
            } else if (horizontalScroll) {
                childAvailWidth = availableWidth;
                childHeightIterative = availableHeight - sh;
            }

            // Apply the new dimensions to the child
            selectedChild.layout(childAvailWidth, childHeightIterative);
            contentWidth = selectedChild.getWidth();
            contentHeight = selectedChild.getHeight();

            // Refine the boolean status of scrollbars too
            verticalScroll = contentWidth > availableWidth ? contentHeight > availableHeight - sh : contentHeight > availableHeight;
            horizontalScroll = contentHeight > availableHeight ? contentWidth > availableWidth - sw : contentWidth > availableWidth;
        }

        // Viewport size, limited to the content size where it does not scroll
        viewHeight = verticalScroll ? (horizontalScroll ? availableHeight - sh : availableHeight) : (horizontalScroll ? FixedMath.min(contentHeight, availableHeight - sh) : contentHeight);
        // Example: vertical scrolling only, content 80 wide, space 100 and sw 10 give viewWidth
        // min(80, 90) = 80.
        viewWidth = horizontalScroll ? (verticalScroll ? availableWidth - sw : availableWidth) : (verticalScroll ? FixedMath.min(contentWidth, availableWidth - sw) : contentWidth);

        // Limit offsets to the new scrollable range
        scrollX = FixedMath.min(scrollX, (contentWidth - viewWidth) << 16);
        scrollY = FixedMath.min(scrollY, (contentHeight - viewHeight) << 16);
        targetX = FixedMath.min(targetX, (contentWidth - viewWidth) << 16);
        targetY = FixedMath.min(targetY, (contentHeight - viewHeight) << 16);

        // The reported size adds the strip of each shown scrollbar back onto the viewport.
        containerSize.width = verticalScroll ? viewWidth + sw : viewWidth;
        containerSize.height = horizontalScroll ? viewHeight + sh : viewHeight;
    }

    /**
     * Advances the animation by delta steps and returns true while another tick is needed.
     */
    public final boolean tick(int delta) {
        if (verticalVelocity == 0 && horizontalVelocity == 0) {
            // Scrolling by keyboard: move the offsets towards their targets

            int x = delta * 9830;

            // Each axis moves delta * 9830 (16.16) toward its target and stops on it without
            // overshooting; for example, delta 2 moves up to 19660 per axis.
            if (scrollX < targetX) {
                scrollX = FixedMath.min(scrollX + x, targetX);
            }
            if (scrollX > targetX) {
                scrollX = FixedMath.max(scrollX - x, targetX);
            }
            if (scrollY < targetY) {
                scrollY = FixedMath.min(scrollY + x, targetY);
            }
            if (scrollY > targetY) {
                scrollY = FixedMath.max(scrollY - x, targetY);
            }

            return scrollX != targetX || scrollY != targetY;
        } else {
            // Scrolling by touchscreen

            UiComponent child = getOnlyChild();

            int i = 0;

            // Each step subtracts the velocity, so a positive pointer delta lowers the offset. The
            // velocity then shrinks by 65273/65536 with truncation toward zero; for example,
            // 196608 becomes 195819. The magnitude drops every step, so both velocities reach 0
            // and the fling ends.
            while (i < delta) {
                scrollX -= horizontalVelocity;
                horizontalVelocity = (int) (65273L * horizontalVelocity / 65536L);
                scrollY -= verticalVelocity;
                verticalVelocity = (int) (65273L * verticalVelocity / 65536L);
                i++;
            }

            int maxScrollX = child.getWidth() - viewWidth;

            // Offsets are clamped to the scrollable range only after all steps. The targets are
            // set to the result so that the keyboard branch does not pull the view back once the
            // fling stops.
            scrollX = FixedMath.clamp(scrollX, 0, maxScrollX << 16);
            targetX = scrollX;

            int maxScrollY = child.getHeight() - viewHeight;

            scrollY = FixedMath.clamp(scrollY, 0, maxScrollY << 16);
            targetY = scrollY;

            return verticalVelocity != 0 || horizontalVelocity != 0;
        }
    }

    protected final void paintContent(Graphics g, int px, int py, int contentWidth, int contentHeight) {
        UiComponent child = getOnlyChild();

        // The current clip is saved so the finally block can restore it even if painting the child
        // throws.
        int clipX = UiComponent.getClipX();
        int clipY = UiComponent.getClipY();
        int clipWidth = UiComponent.getClipWidth();
        int clipHeight = UiComponent.getClipHeight();

        try {
            UiComponent.intersectClipRect(g, px, py, viewWidth, viewHeight);
            viewX = px;
            viewY = py;
            child.paint(g, px - (scrollX >> 16), py - (scrollY >> 16));
        } finally {
            UiComponent.setClipRect(g, clipX, clipY, clipWidth, clipHeight);
        }

        if (verticalScroll) {
            // Thumb position v and length w scale the scroll offset and the viewport size by the
            // track length over the child's size. Example: viewHeight 100, vertical insets 4, a
            // child 400 high and scrollY 150 pixels give track 96, v = 36 and w = 24.
            int i = viewHeight - scrollbar.getBar(true).getVerticalInsets();
            int j = child.getHeight();
            int v = (scrollY >> 16) * i / j;
            int w = (viewHeight * i) / j;

            scrollbar.paintScrollbar(g, px, py, viewWidth, viewHeight, v, w, true);
        }

        if (horizontalScroll) {
            int i = viewWidth - scrollbar.getBar(false).getHorizontalInsets();
            int j = child.getWidth();
            int v = (scrollX >> 16) * i / j;
            int w = (viewWidth * i) / j;

            scrollbar.paintScrollbar(g, px, py, viewWidth, viewHeight, v, w, false);
        }
    }

    /**
     * Returns the percentage as a 16.16 fraction; for example, "50%" gives 32768. A missing '%' or
     * a non-integer number throws IllegalArgumentException.
     */
    private static int parsePercent(String v) {
        try {
            if (!v.endsWith("%")) {
                throw new IllegalArgumentException("Invalid percentage value (" + v + ")");
            }

            int pc = Integer.parseInt(v.substring(0, v.length() - 1));
            return (pc << 16) / 100;
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("Invalid percentage value (" + v + ")");
        }
    }

    private static int parseDimension(Object v) {
        if (v instanceof Integer) {
            return Attribute.toInt(v);
        } else {
            String s = (String) v;
            return parsePercent(s);
        }
    }

    /**
     * Values below 655 are returned as an integer attribute and larger ones as a percentage
     * string; for example, 32768 gives "50%".
     */
    private static Object formatOffset(int effective) {
        final int FULL_WIDTH_P = 655;

        if (effective < FULL_WIDTH_P) {
            return Attribute.fromInt(effective);
        } else {
            return new StringBuffer().append(((effective * 100) >> 16)).append("%").toString();
        }
    }

    /**
     * The integer read uses a default of 0; when it throws, the attribute is read as a required
     * string and parsed as a percentage.
     */
    private static int getIntAttr(AttributeSource b, String s) {
        try {
            return b.getInt(s, 0);
        } catch (Exception e) {
            return parsePercent(b.getRequiredString(s));
        }
    }

    public final void setAttribute(String id, Object value) {
        if (id.equals("scrollbar")) {
            scrollbar = (ScrollbarElement) value;
        } else if (id.equals("dx")) {
            // Changes one axis and keeps the other at the integer part of its current target; both
            // axes jump immediately.
            setPercentOffset(parseDimension(value), targetY >> 16);
        } else if (id.equals("dy")) {
            setPercentOffset(targetX >> 16, parseDimension(value));
        } else {
            super.setAttribute(id, value);
        }
    }

    public final Object getAttribute(String key) {
        if (key.equals("scrollbar")) {
            return scrollbar;
        }

        if (key.equals("dx")) {
            return formatOffset(targetX >> 16);
        }

        if (key.equals("dy")) {
            return formatOffset(targetY >> 16);
        }

        return super.getAttribute(key);
    }

    /**
     * Builds a fresh pane, applies the common container attributes, then the scrollbar reference
     * and the offsets; offsets that are 0 on both axes are not applied.
     */
    final Attribute createFrom(AttributeSource attributes) {
        ScrollPane result = new ScrollPane();
        Container.readAttributes(result, attributes);

        ScrollbarElement bar;
        if ((bar = (ScrollbarElement) attributes.getReference("scrollbar", null)) != null) {
            result.scrollbar = bar;
        }

        int dx = getIntAttr(attributes, "dx");
        int dy = getIntAttr(attributes, "dy");

        if (dx == 0 && dy == 0) {
            // Leave the default dx/dy values
        } else {
            result.setPercentOffset(dx, dy);
        }

        return result;
    }
}
