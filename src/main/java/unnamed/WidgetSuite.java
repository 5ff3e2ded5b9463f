/*
 * Wraps a property table describing a set of widgets: it builds one WidgetRef per numbered
 * Widget-n entry, reads the deletable flag and records the install folder, while the getters and
 * setters go straight to the table.
 */
package unnamed;

import java.util.Vector;

public final class WidgetSuite {
    public Vector widgets;
    public PropertyTable properties;
    public boolean deletable;

    WidgetSuite(PropertyTable properties, String folderName) {
        this.properties = properties;
        // Deletable unless the value is exactly "false"; a missing property means deletable.
        deletable = !"false".equals(properties.getProperty("Widget-Deletable"));
        widgets = new Vector(1, 1);
        int index = 1;
        // Numbering starts at 1 and stops at the first gap: with Widget-1, Widget-2 and Widget-4,
        // only two refs are made.
        while (getProperty("Widget-" + index) != null) {
            widgets.addElement(new WidgetRef(this, index));
            index++;
        }
        // Without a folder name the install-folder properties are not added, so getInstallFolder
        // returns whatever is already stored, possibly null.
        if (folderName != null) {
            properties.put("_Wig_Folder_Name", folderName);
            properties.put("_Widget-Install-Folder",
                WidgetRegistry.getWidgetPath(folderName));
        }
    }

    public final String getProperty(String key) {
        return properties.getProperty(key);
    }

    public final String getInstallFolder() {
        return getProperty("_Widget-Install-Folder");
    }

    public final boolean isDeletable() {
        return deletable;
    }

    public final String setProperty(String key, String value) {
        return (String) properties.put(key, value);
    }

    public final String removeProperty(String key) {
        return (String) properties.remove(key);
    }

    public final String toString() {
        return properties.toString();
    }
}
