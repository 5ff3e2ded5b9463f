package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Registry of installed widget suites, listed by folder name in wad-list.txt, with a descriptor
 * read from each suite's .wad file.
 */
public class WidgetRegistry extends Manager2
{
  private static String widgetRoot = "/widgets/";
  private static String wadDirectory = new StringBuffer().append(widgetRoot).append("wads/").toString();
  private static String wadListPath = new StringBuffer().append(widgetRoot).append("wad-list.txt").toString();
  private static String kernelWadPath = "/kernel.wad";

  private Vector suites = null;
  private WidgetSuite currentSuite;
  private static final WidgetRegistry instance = new WidgetRegistry();

  static {
    Manager2.registerHandler(instance, "text/vnd.mr.widget.app-descriptor");
  }

  public static WidgetRegistry getInstance()
  {
    return instance;
  }

  private WidgetRegistry()
  {
  }

  public final Enumeration getSuites() {
    // Loaded lazily on first use. Names whose descriptor fails to load are logged and left out of
    // the list.
    if (this.suites == null) {
      Vector names = readSuiteList();
      boolean errors = false;

      this.suites = new Vector(names.size(), 1);

      int i = 0; for (int n = names.size(); i < n; i++) {
        String folderName = (String)names.elementAt(i);
        try
        {
          PropertyTable descriptor = loadDescriptor(folderName);

          this.suites.addElement(new WidgetSuite(descriptor, folderName));
        }
        catch (Exception e) {
          Log.error(e);
          errors = true;
        }
      }
      // rewrite the list so that suites which failed to load are dropped
      if (errors)
        try {
          saveSuiteList();
        } catch (Exception e) {
          Log.error(e);
        }
    }
    return this.suites.elements();
  }

  public final Applicable getSuiteById(int id)
  {
    // Id 0 means the kernel suite, which is read from kernel.wad each time and is never held in
    // the list.
    if (id == 0) {
      PropertyTable descriptor = loadDescriptor(null);

      return new WidgetSuite(descriptor, null);
    }

    Enumeration e = getSuites();
    String needleId = Integer.toString(id);
    while (e.hasMoreElements()) {
      WidgetSuite s = (WidgetSuite)e.nextElement();
      if (needleId.equals(s.getDescriptorValue("Widget-Id"))) {
        return s;
      }
    }
    return null;
  }

  public final void moveSuite(Applicable suite, int index) {
    int oldIndex = this.suites.indexOf(suite);

    if (oldIndex >= 0) {
      if (oldIndex != index) {
        String id = ((WidgetSuite)suite).getDescriptorValue("Widget-Id");

        // Event "15" records the id together with the old and new positions.
        String[] keyValues = { id, new StringBuffer().append("").append(oldIndex).toString(), new StringBuffer().append("").append(index).toString() };

        StatsLogger.logEventWithValues("15", keyValues);
        this.suites.removeElementAt(oldIndex);
        this.suites.insertElementAt(suite, index);

        try {
          saveSuiteList();
        } catch (Exception e) {
          Log.error(e);
        }
      }
    }
    else
      throw new IllegalStateException(new StringBuffer().append(suite).append(" is not part of suites list.").toString());
  }

  public final void removeSuite(Applicable suite)
    throws IOException
  {
    if (!suite.isDeletable()) {
      return;
    }

    // A failed file deletion is ignored, so the suite still leaves the list and the list file.
    try
    {
      String folderName = ((WidgetSuite)suite).getDescriptorValue("_Wig_Folder_Name");

      ResourceLoader.removeDirectory(suite.getLocation());
      ResourceLoader.deleteFile(getWadPath(folderName));
    }
    catch (IOException e)
    {
    }

    String id = ((WidgetSuite)suite).getDescriptorValue("Widget-Id");
    int index = this.suites.indexOf(suite);
    if (index != -1) {
      String[] keyValues = { id, new StringBuffer().append("").append(index).toString() };

      StatsLogger.logEventWithValues("14", keyValues);
    }
    this.suites.removeElement(suite);
    saveSuiteList();
  }

  public final Applicable createInstaller() {
    return new WidgetInstaller(this);
  }

  public final void setCurrentSuite(WidgetSuite suite) {
    this.currentSuite = suite;
  }

  public final WidgetSuite getCurrentSuite() {
    return this.currentSuite;
  }

  final WidgetSuite updateSuite(PropertyTable descriptor, String folderName) {
    String id = null;
    int i;
    if ((id = descriptor.getProperty("Widget-Id")) == null) {
      return null;
    }

    if (this.suites == null) {
      getSuites();
    }

    for (i = 0; i < this.suites.size(); i++) {
      WidgetSuite suite = (WidgetSuite)this.suites.elementAt(i);
      if (id.equals(suite.getDescriptorValue("Widget-Id"))) {
        WidgetSuite updatedSuite = new WidgetSuite(descriptor, folderName);
        this.suites.setElementAt(updatedSuite, i);
        return updatedSuite;
      }
    }

    return null;
  }

  final WidgetSuite addSuite(PropertyTable descriptor, String folderName) throws IOException
  {
    if (descriptor.getProperty("Widget-Id") == null) {
      return null;
    }

    if (this.suites == null) {
      getSuites();
    }

    WidgetSuite s = new WidgetSuite(descriptor, folderName);
    String id = descriptor.getProperty("Widget-Id");
    int index = this.suites.size();
    String[] keyValues = { id, new StringBuffer().append("").append(index).toString() };

    StatsLogger.logEventWithValues("13", keyValues);
    this.suites.addElement(s);
    saveSuiteList();
    return s;
  }

  static String getWidgetPath(String folderName)
  {
    // A null folder is the kernel suite, whose root is "/".
    if (folderName == null) {
      return "/";
    }
    return new StringBuffer().append(widgetRoot).append(folderName).append("/").toString();
  }

  static String getWadPath(String folderName)
  {
    if (folderName == null) {
      return kernelWadPath;
    }
    return new StringBuffer().append(wadDirectory).append(folderName).append(".wad").toString();
  }

  private static PropertyTable loadDescriptor(String folderName)
  {
    PropertyTable descTable = new PropertyTable();
    InputStream stream = ResourceLoader.openStream(getWadPath(folderName));

    try
    {
      descTable.load(stream, "UTF-8");
    } finally {
      try {
        stream.close();
      }
      catch (Exception e) {
      }
    }
    return descTable;
  }

  private static Vector readSuiteList()
  {
    Vector names = new Vector(1, 1);
    LineReader reader = null;
    try
    {
      reader = ResourceLoader.openLineReader(wadListPath, "UTF-8");
      String line;
      while ((line = reader.readLine()) != null) {
        String trimmedLine;
        if ((trimmedLine = line.trim()).length() <= 0) {
          continue;
        }

        // lines starting with '#' are comments
        if (trimmedLine.startsWith("#"))
          continue;
        names.addElement(trimmedLine);
      }

    }
    catch (MissingFileException e)
    {
      return names;
    } finally {
      try {
        if (reader != null)
          reader.close();
      }
      catch (Exception e) {
      }
    }
    return names;
  }

  private void saveSuiteList() throws IOException
  {
    LineWriter writer = ResourceLoader.openLineWriter(wadListPath, "UTF-8");

    try
    {
      // Writes the in-memory order, which is what moveSuite relies on to persist reordering.
      Enumeration e = getSuites();

      while (e.hasMoreElements()) {
        WidgetSuite suite = (WidgetSuite)e.nextElement();
        writer.write(suite.getDescriptorValue("_Wig_Folder_Name"));
        writer.newLine();
      }
    } finally {
      try {
        writer.close();
      } catch (Exception e) {
      }
    }
  }
}
