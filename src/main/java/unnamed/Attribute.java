/*
 * Base for named objects: each can sit in an ObjectRegistry's objects map under a unique name and
 * carries key/value attributes. setName and setRegistry first remove the current entry and then
 * add the new one, and register refuses a name the registry already holds. Attributes come in
 * three kinds: "name", "label", and keys starting with "_", which go into a Hashtable created on
 * first use. loadAttributes fills an object from an AttributeSource, and the static helpers
 * convert and parse the values stored.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class Attribute {
    private ObjectRegistry registry;
    private String objectId;
    private Hashtable extraAttributes;
    private static final Boolean TRUE_VALUE = new Boolean(true);
    private static final Boolean FALSE_VALUE = new Boolean(false);

    public abstract String getTypeName();

    /**
     * Collects keys through writeAttributes, which subclasses extend after calling super (Space
     * adds "w" and "h"), and returns an enumeration over the collected items.
     */
    public final Enumeration enumerateAttributes() {
        ObjectList fields = new ObjectList();
        writeAttributes(fields);
        return fields.items.elements();
    }

    /**
     * Lists "name" and then each "_" key in Hashtable order; "label" is not listed.
     */
    void writeAttributes(ObjectList fields) {
        fields.addKey("name");
        if (extraAttributes != null) {
            Enumeration keys = extraAttributes.keys();
            while (keys.hasMoreElements()) {
                fields.addKey(keys.nextElement());
            }
        }
    }

    /**
     * Does nothing until both a registry and a name are set; a duplicate name throws before the
     * map changes.
     */
    private void register() {
        if (registry != null && objectId != null) {
            if (registry.objects.containsKey(objectId)) {
                throw new IllegalArgumentException("Object "
                        + objectId + " already exists");
            }
            registry.objects.put(objectId, this);
        }
    }

    private void unregister() {
        if (registry != null && objectId != null) {
            registry.objects.remove(objectId);
        }
    }

    /**
     * Removes the registry entry and clears both fields, so isDetached returns true afterwards.
     */
    public void dispose() {
        unregister();
        registry = null;
        objectId = null;
    }

    public final boolean isDetached() {
        return registry == null && objectId == null;
    }

    public final void setRegistry(ObjectRegistry reg) {
        unregister();
        registry = reg;
        register();
    }

    public final void setName(String name) {
        // The old entry is removed first, so setting the same name again succeeds. A name that
        // another object holds is refused, and the old name is registered again.
        unregister();
        String old = objectId;
        objectId = name;
        try {
            register();
        } catch (IllegalArgumentException e) {
            objectId = old;
            register();
            throw e;
        }
    }

    public final String getName() {
        return objectId;
    }

    /**
     * Here the label is ignored and getLabel returns null, so labels only take effect when a
     * subclass overrides both.
     */
    public void setLabel(String value) {
    }

    public String getLabel() {
        return null;
    }

    private void putExtra(String key, Object value) {
        if (extraAttributes == null) {
            extraAttributes = new Hashtable();
        }
        extraAttributes.put(key, value);
    }

    /**
     * Boolean gives its own value, any other non-null object gives true and null gives false, so
     * an Integer 0 gives true.
     */
    static boolean toBoolean(Object o) {
        if (o instanceof Boolean) {
            return ((Boolean) o).booleanValue();
        }
        return o != null;
    }

    /**
     * The value must be an Integer: another type throws ClassCastException and null throws
     * NullPointerException.
     */
    static int toInt(Object o) {
        return ((Integer) o).intValue();
    }

    /**
     * Returns one of the two shared instances instead of allocating.
     */
    static Object fromBoolean(boolean value) {
        return value ? TRUE_VALUE : FALSE_VALUE;
    }

    static Object fromInt(int value) {
        return new Integer(value);
    }

    /**
     * True only for "true" in any letter case; null and every other text give false.
     */
    static boolean parseBoolean(String text) {
        try {
            return text != null
                    && text.toLowerCase().equals("true");
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "Invalid boolean value (" + text + ")");
        }
    }

    /**
     * Only lowercase prefixes are recognised: "0x1F" gives 31, "0b101" gives 5 and "42" gives 42.
     * "-0x10" reaches the decimal branch, fails, and is rethrown as IllegalArgumentException.
     */
    static int parseInt(String text) {
        try {
            if (text.startsWith("0x")) {
                return Integer.parseInt(text.substring(2), 16);
            } else if (text.startsWith("0b")) {
                return Integer.parseInt(text.substring(2), 2);
            } else {
                return Integer.parseInt(text);
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "Invalid integer value (" + text + ")");
        }
    }

    /**
     * For "name" and "label" the value is cast to String. A "_" key stores any value, and every
     * other key is refused.
     */
    public void setAttribute(String key, Object value) {
        if (key.equals("name")) {
            setName((String) value);
        } else if (key.equals("label")) {
            setLabel((String) value);
        } else if (key.startsWith("_")) {
            putExtra(key, value);
        } else {
            throw new IllegalArgumentException(
                    "Invalid attribute '" + key + "'");
        }
    }

    /**
     * Mirrors setAttribute: a "_" key that was never set returns null, and an unknown key throws.
     */
    public Object getAttribute(String key) {
        if (key.equals("name")) {
            return objectId;
        }
        if (key.equals("label")) {
            return getLabel();
        }
        if (key.startsWith("_")) {
            if (extraAttributes == null) {
                return null;
            } else {
                return extraAttributes.get(key);
            }
        }
        throw new IllegalArgumentException(
                "Invalid attribute '" + key + "'");
    }

    /**
     * Builds a new instance of the concrete type from the source; Space's version reads "w" and
     * "h" for its constructor.
     */
    abstract Attribute createFrom(AttributeSource attrs);

    /**
     * The name is set first, so a duplicate name throws before the label or extras are applied.
     * After that, every "_" key is copied as is through the target's private putExtra.
     */
    static void loadAttributes(Attribute target, AttributeSource attrs) {
        String name = attrs.getString("name", null);
        if (name != null) {
            target.setName(name);
        }
        String label = attrs.getString("label", null);
        if (label != null) {
            target.setLabel(label);
        }
        Enumeration keys = attrs.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (key.startsWith("_")) {
                target.putExtra(key, attrs.getObject(key));
            }
        }
    }

    /**
     * The text comes from RmsFileSystem.appendElement with an empty third argument.
     */
    public final String toString() {
        return RmsFileSystem.appendElement(new StringBuffer(), this, "").toString();
    }
}
