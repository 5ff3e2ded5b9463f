package unnamed;

import java.util.Enumeration;

/**
 * Attribute values read by name (from XML or from a Lisp attribute list).
 */
interface AttributeSource {
    /**
     * The forms taking a default fall back to it for an absent key; the Required forms have none.
     */
    String getString(String key, String defaultValue);

    int getInt(String key, int defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    String getRequiredString(String key);

    int getRequiredInt(String key);

    boolean getRequiredBoolean(String key);

    Object getObject(String key);

    Object getRawValue(String key);

    Attribute getReference(String key, Attribute defaultValue);

    boolean hasAttribute(String key);

    /** The attribute names, rewound to the first. */
    Enumeration keys();
}
