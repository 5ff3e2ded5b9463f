/*
 * Reads string attributes from the inherited map and converts them to booleans, ints, strings or
 * registry objects. Required getters throw IllegalArgumentException when the key is absent, and
 * optional getters return the caller's default instead. Every typed getter first passes the value
 * through resolveAttribute, which replaces a value beginning with "$" by the string form of a
 * variable looked up through ScriptAttribute. The object also serves as its own key enumeration:
 * keys() resets a shared cursor and returns this, so hasMoreElements and nextElement walk the
 * inherited key list.
 */
package unnamed;

import java.util.Enumeration;

final class AttributeReader extends IndexedStringMap implements AttributeSource, Enumeration {

    public AttributeReader(ObjectRegistry objectRegistry) {
        this.registry = objectRegistry;
    }

    /**
     * Checks the raw stored value, so a "$" value counts as present without its variable being
     * resolved.
     */
    public final boolean hasAttribute(String key) {
        if (getRawValue(key) != null) {
            return true;
        }
        return false;
    }

    /**
     * Any enumeration still in progress restarts, because the cursor is shared with every earlier
     * caller of keys().
     */
    public final Enumeration keys() {
        this.position = 0;
        return this;
    }

    public final boolean hasMoreElements() {
        // Compares the cursor with the size of the inherited key list, so keys added during a walk
        // are still reached.
        if (this.position < super.keys.size()) {
            return true;
        }
        return false;
    }

    public final Object nextElement() {
        return getKey(this.position++);
    }

    public final String getRawValue(String k) {
        return getValue(k);
    }

    /**
     * For a stored "$width", the name "width" is looked up and the result of its toString() is
     * returned; values without the prefix and null pass through unchanged.
     */
    private String resolveAttribute(String k) {
        String v = getRawValue(k);
        if (v != null) {
            if (v.startsWith("$")) {
                Object o = ScriptAttribute.lookupVariable(v.substring(1));
                v = o.toString();
            }
        }
        return v;
    }

    public final Object getRequiredObject(String k) {
        Object v = resolveAttribute(k);
        if (v == null) {
            throw new IllegalArgumentException(
                    "Missing attribute '" + k + "'");
        }
        return v;
    }

    public final boolean getRequiredBoolean(String k) {
        String v = resolveAttribute(k);
        if (v == null) {
            throw new IllegalArgumentException(
                    "Missing attribute '" + k + "'");
        }
        return Attribute.parseBoolean(v);
    }

    public final boolean getBoolean(String k,
            boolean defaultValue)
    {
        String v = resolveAttribute(k);
        if (v == null) {
            return defaultValue;
        }
        return Attribute.parseBoolean(v);
    }

    public final int getRequiredInt(String k) {
        String v = resolveAttribute(k);
        if (v == null) {
            throw new IllegalArgumentException(
                    "Missing attribute '" + k + "'");
        }
        return Attribute.parseInt(v);
    }

    public final int getInt(String k,
            int defaultValue)
    {
        String v = resolveAttribute(k);
        if (v == null) {
            return defaultValue;
        }
        return Attribute.parseInt(v);
    }

    public final String getRequiredString(String k) {
        String v = resolveAttribute(k);
        if (v == null) {
            throw new IllegalArgumentException(
                    "Missing attribute '" + k + "'");
        }
        return v;
    }

    public final String getString(String k,
            String defaultValue)
    {
        String v = resolveAttribute(k);
        if (v == null) {
            return defaultValue;
        }
        return v;
    }

    public final Object getObject(String k) {
        String v = resolveAttribute(k);
        if (v == null) {
            return null;
        }
        return v;
    }

    /**
     * The resolved string is used as a key into the registry rather than being converted, so "$"
     * indirection can pick which registered object is returned.
     */
    public final Attribute getReference(String k, Attribute defaultValue) {
        String v = resolveAttribute(k);
        if (v == null) {
            return defaultValue;
        }
        return this.registry.getObject(v);
    }

    private ObjectRegistry registry;
    /**
     * Cursor into the inherited key list; nextElement advances it and keys() resets it to 0.
     */
    private int position = 0;
}
