/*
 * Holds an ordered list of child components in a Vector, linking each added, inserted or replacing
 * child to this container as its parent and unlinking removed or replaced ones. A selected index
 * is tracked separately: selectChild asks the overridable setSelected for permission, and
 * changeSelection then fires the onunselect and onselect handlers of the old and new child. The
 * "selected", "group" and "size" values are exposed through the attribute get and set methods, and
 * readAttributes applies markup attributes to a fresh instance.
 */
package unnamed;

import java.util.Vector;

/**
 * Base for components with ordered children. selectedChildIndex is -1 when nothing is selected.
 */
public abstract class Container extends UiComponent {
    public final Vector children;
    public int selectedChildIndex;
    /**
     * Set from the "group" attribute; readAttributes only ever sets it to true, so false stays the
     * default.
     */
    boolean group = false;

    public Container() {
        children = new Vector(1);
        selectedChildIndex = -1;
    }

    void writeAttributes(ObjectList names) {
        super.writeAttributes(names);

        names.addKey("group");
        names.addKey("selected");
    }

    /**
     * Disposes every child while it is still in the list, then empties the list, and only then
     * disposes the container itself.
     */
    public void dispose() {
        int size = children.size();

        int i = 0;

        while (i < size) {
            UiComponent ch = (UiComponent) children.elementAt(i);
            ch.dispose();
            i += 1;
        }

        children.removeAllElements();
        super.dispose();
    }

    public final int indexOfChild(UiComponent subtree) {
        return children.indexOf(subtree);
    }

    public void insertChild(int index, UiComponent subtree) {
        children.insertElementAt(subtree, index);
        subtree.setParent(this);
    }

    public void addChild(UiComponent subtree) {
        children.addElement(subtree);
        subtree.setParent(this);
    }

    /**
     * Clears the old child's parent before storing the new one and returns the old child; an index
     * outside the list throws from Vector before anything changes.
     */
    public UiComponent replaceChild(int index, UiComponent subtree) {
        UiComponent result;
        result = (UiComponent) children.elementAt(index);
        result.setParent(null);
        children.setElementAt(subtree, index);
        subtree.setParent(this);
        return result;
    }

    public final UiComponent getChild(int index) {
        return (UiComponent) children.elementAt(index);
    }

    /**
     * Later children shift down by one index; selectedChildIndex is not adjusted here.
     */
    public final UiComponent removeChild(int index) {
        UiComponent result = (UiComponent) children.elementAt(index);

        children.removeElementAt(index);
        result.setParent(null);

        return result;
    }

    /**
     * Fires onunselect on the previous child, only if it is still in range, before onselect on the
     * new one, also only if in range (the "selected" attribute is read before children are added),
     * then stores the index. The same index does nothing. -1 only clears the selection.
     */
    final void changeSelection(int index) {
        if (index == selectedChildIndex) {
            return;
        }

        Handler selectHandler;

        if (selectedChildIndex != -1 && selectedChildIndex < children.size() && (selectHandler = getChild(selectedChildIndex).getEventHandler("onunselect")) != null) {
            selectHandler.handle(getChild(selectedChildIndex), null);
        }

        if (index != -1 && index < children.size() && (selectHandler = getChild(index).getEventHandler("onselect")) != null) {
            selectHandler.handle(getChild(index), null);
        }

        selectedChildIndex = index;
    }

    /**
     * Permission hook for selectChild; here it refuses every index, so selectChild can only change
     * the selection in subclasses that override it.
     */
    protected boolean setSelected(int index) {
        return false;
    }

    /**
     * Returns true without calling setSelected when the index is already selected; otherwise the
     * selection changes, with handlers fired, only if setSelected agrees, and a refusal is logged
     * as a warning.
     */
    public final boolean selectChild(int index) {
        boolean value;

        if (index != selectedChildIndex) {
            if (value = setSelected(index)) {
                changeSelection(index);
            } else {
                Log.warn("Container " + getName() + " child #" + index + " could not be selected");
            }
        } else {
            value = true;
        }

        return value;
    }

    public void setAttribute(String key, Object value) {
        if (key.equals("selected")) {
            selectChild(Attribute.toInt(value));
        } else if (key.equals("group")) {
            group = Attribute.toBoolean(value);
        } else {
            super.setAttribute(key, value);
        }
    }

    public Object getAttribute(String key) {
        if (key.equals("selected")) {
            return Attribute.fromInt(selectedChildIndex);
        }

        if (key.equals("group")) {
            return Attribute.fromBoolean(group);
        }

        if (key.equals("size")) {
            return Attribute.fromInt(children.size());
        }

        return super.getAttribute(key);
    }

    /**
     * Goes straight to changeSelection, bypassing setSelected; a missing "selected" attribute
     * reads as -1 and leaves the selection untouched.
     */
    static void readAttributes(Container result, AttributeSource attributes) {
        UiComponent.applyAttributes(result, attributes);

        boolean grouped;
        int selectedIndex;

        if ((grouped = attributes.getBoolean("group", false))) {
            result.group = grouped;
        }

        if ((selectedIndex = attributes.getInt("selected", -1)) != -1) {
            result.changeSelection(selectedIndex);
        }

    }
}
