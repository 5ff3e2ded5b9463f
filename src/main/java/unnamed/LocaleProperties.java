package unnamed;

import java.util.Hashtable;

/**
 * One shared property map per two-letter language taken from microedition.locale. "fr-FR" gives
 * "fr", and a missing property gives "en". The value needs at least two characters.
 */
public final class LocaleProperties {

  /**
   * The currently running locale, extracted from the microedition.locale property.
   */

  private static final String languageCode = App.getPropertyOrDefault("microedition.locale", "en").substring(0, 2);

  /**
   * The property maps of the available locales.
   */

  private static final Hashtable instances = new Hashtable();

  /**
   * The properties of this locale.
   */

  private final Hashtable properties = new Hashtable();

  /**
   * The locale of this property map.
   */
  private String locale;

  /**
   * Creates a new property map.
   *
   * @param locale the locale to use when querying properties from this map
   */

  private LocaleProperties(String locale) {
    this.locale = locale;
  }

  /**
   * Gets the map of properties for the currently running locale.
   *
   * <p>The locale is the one defined in the <i>microedition.locale</i> property of the
   * platform.</p>
   */

  public static LocaleProperties getInstance() {
    LocaleProperties l;
    String locale = languageCode;
    // languageCode is fixed for the class lifetime and the constructor is private, so this table
    // only ever holds one entry.
    if ((l = (LocaleProperties)instances.get(locale)) == null) {
      instances.put(locale, l = new LocaleProperties(locale));
    }
    return l;
  }

  /**
   * Returns the locale of this map.
   *
   * @return the locale code
   */

  public final String getLocale() {
    return locale;
  }

  /**
   * Associates the specified property and value to this map.
   *
   * @param key the property name
   * @param value the property value
   */

  public final void setProperty(String key, Object value) {
    // Hashtable rejects a null key or value with NullPointerException, so absence is the only way
    // to get null back.
    properties.put(key, value);
  }

  /**
   * Returns the value associated to the specified property.
   * <p>The returned value is a string.</p>
   *
   * @param key the property name
   * @return the value associated to that property, or null if no value is associated this property
   */

  public final String getProperty(String key) {
    // Any value stored as a non-String makes this cast throw ClassCastException.
    return (String)properties.get(key);
  }

  /**
   * Returns the value associated to the specified property.
   * <p>The returned value is a string.</p>
   *
   * @param key the property name
   * @return the value associated to that property, or the default value if no value is associated this property
   */

  public final String getProperty(String key, String defaultValue) {
    String value;
    if ((value = getProperty(key)) == null) {
      return defaultValue;
    }
    return value;
  }
}
