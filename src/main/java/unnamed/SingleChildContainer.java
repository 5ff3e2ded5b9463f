/*
 * Restricts a container to at most one child and forwards focus, key, pointer, measuring, layout
 * and painting to it. Input goes to the child first and reaches the inherited handling only when
 * the child does not consume it. Layout gives the container exactly the child's laid-out size. Any
 * of these forwarding calls made before a child is added throws IllegalStateException from
 * getOnlyChild.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class SingleChildContainer extends Container {
    public SingleChildContainer() {
    }

    public final UiComponent getOnlyChild() {
        if (children.size() == 0) {
            throw new IllegalStateException("<" + getTypeName() + "> requires a child");
        } else {
            return getChild(0);
        }
    }

    /**
     * The index is not checked against the limit: any insert into a container that already has a
     * child throws, and into an empty one only index 0 is valid for the Vector.
     */
    public final void insertChild(int index, UiComponent subtree) {
        if (children.size() != 0) {
            throw new IllegalArgumentException("Only one child is authorized in <" + getTypeName() + ">");
        } else {
            super.insertChild(index, subtree);
        }
    }

    public final void addChild(UiComponent subtree) {
        if (children.size() != 0) {
            throw new IllegalArgumentException("Only one child is authorized in <" + getTypeName() + ">");
        } else {
            super.addChild(subtree);
        }
    }

    protected boolean canTakeFocus(UiComponent exclude) {
        if (getOnlyChild().updateFocus(exclude)) {
            return true;
        } else {
            return super.canTakeFocus(exclude);
        }
    }

    /**
     * Clears focus in the child before the container's own unfocus handling runs.
     */
    protected final void onUnfocus() {
        getOnlyChild().unfocus();
        super.onUnfocus();
    }

    protected boolean handleKey(int character, int key, boolean repeated) {
        if (getOnlyChild().keyEvent(character, key, repeated)) {
            return true;
        } else {
            return super.handleKey(character, key, repeated);
        }
    }

    protected boolean handlePointer(int dx, int dy, int dz) {
        if (getOnlyChild().handlePointer(dx, dy, dz)) {
            return true;
        } else {
            return super.handlePointer(dx, dy, dz);
        }
    }

    protected final boolean computeFlag(boolean indexWidth) {
        return getOnlyChild().cachedFlag(indexWidth);
    }

    protected int computeWidth(int availableWidth, int availableHeight, boolean byContent) {
        return getOnlyChild().measureWidth(availableWidth, availableHeight, byContent);
    }

    protected int computeHeight(int availableWidth, int availableHeight, boolean byContent) {
        return getOnlyChild().measureHeight(availableWidth, availableHeight, byContent);
    }

    /**
     * Passes the full available space to the child unchanged and adopts the child's resulting
     * size.
     */
    protected void layoutContent(Size containerSize, int availableWidth, int availableHeight) {
        UiComponent child;
        child = getOnlyChild();
        child.layout(availableWidth, availableHeight);
        containerSize.set(child.getWidth(), child.getHeight());
    }

    protected void paintContent(Graphics g, int px, int py, int contentWidth, int contentHeight) {
        getOnlyChild().paint(g, px, py);
    }
}
