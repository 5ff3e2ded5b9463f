/*
 * Reads the properties of one numbered widget from a WidgetSuite, under keys of the form
 * Widget-<id> or Widget-<id>-<key>.
 */
package unnamed;

/**
 * A reference to a widget's properties in a widget suite.
 *
 */
public final class WidgetRef {
	public final String getProperty(String key) {
		return store.getProperty(
						"Widget-" + widgetId + "-" + key);
	}

	/**
	 * Splits the Widget-<id> property on commas and returns the trimmed entry at index, or null if
	 * that entry is blank. With "a, b,,c", index 1 gives "b" and index 2 gives null.
	 */
	public final String getListItem(int index) {
		String value;
		int start, end;

		value = store.getProperty("Widget-" + widgetId);

		start = 0;
		end = value.indexOf(',');

		for (int i = 0; i < index; i++) {
			start = end + 1;
			end = value.indexOf(',', start);
		}

		value = end == -1 ? value.substring(start) :
			value.substring(start, end);

		if ((value = value.trim()).length() == 0)
			return null;

		return value;
	}

	public final String toString() {
		return store.getProperty("Widget-" + widgetId);
	}

	WidgetRef(WidgetSuite store, int widgetId) {
		this.widgetId = widgetId;
		this.store = store;
	}

	public int widgetId;
	public WidgetSuite store;
}
