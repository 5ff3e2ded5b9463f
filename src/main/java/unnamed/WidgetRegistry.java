/*
 * Keeps the ordered list of installed widget suites and the suite currently in use. The list is
 * read lazily from a text file of folder names under /widgets/, and each name's descriptor comes
 * from its .wad file. Moving, adding or removing a suite logs a stats event and writes the list
 * back in its new order. One instance is created at class load and registered with SuiteManager
 * for the widget descriptor MIME type; AdvertStore reads the current suite's Widget-Id from it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class WidgetRegistry extends SuiteManager
{
  private static String widgetRoot = "/widgets/";
  private static String wadDirectory = widgetRoot + "wads/";
  private static String wadListPath = widgetRoot + "wad-list.txt";
  private static String kernelWadPath = "/kernel.wad";

  /**
   * null until getSuites first loads it.
   */
  private Vector suites = null;
  private WidgetSuite currentSuite;
  private static final WidgetRegistry instance = new WidgetRegistry();

  static {
    SuiteManager.register(instance, "text/vnd.mr.widget.app-descriptor");
  }

  public static WidgetRegistry getInstance()
  {
    return instance;
  }

  private WidgetRegistry()
  {
  }

  public final Enumeration getSuites() throws IOException {
    if (this.suites == null) {
      Vector names = readSuiteList();
      boolean errors = false;

      // Assigned before the loop, so the saveSuiteList call below, which calls back into
      // getSuites, enumerates this list instead of reloading it.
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

  /**
   * id 0 means the kernel suite, read fresh from /kernel.wad and never part of the list. Other ids
   * match Widget-Id as text, so 7 matches "7" but not "07"; no match gives null.
   */
  public final WidgetSuite getSuiteById(int id) throws IOException
  {
    if (id == 0) {
      PropertyTable descriptor = loadDescriptor(null);

      return new WidgetSuite(descriptor, null);
    }

    Enumeration e = getSuites();
    String needleId = Integer.toString(id);
    while (e.hasMoreElements()) {
      WidgetSuite s = (WidgetSuite)e.nextElement();
      if (needleId.equals(s.getProperty("Widget-Id"))) {
        return s;
      }
    }
    return null;
  }

  /**
   * index is the position after removal: in [A,B,C,D], moving A to 2 gives [B,C,A,D]. A failed
   * save is only logged, leaving the new order in memory.
   */
  public final void moveSuite(WidgetSuite suite, int index) {
    int oldIndex = this.suites.indexOf(suite);

    if (oldIndex >= 0) {
      if (oldIndex != index) {
        String id = suite.getProperty("Widget-Id");

        String[] keyValues = { id, "" + oldIndex, "" + index };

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
      throw new IllegalStateException(suite + " is not part of suites list.");
  }

  public final void removeSuite(WidgetSuite suite)
    throws IOException
  {
    // Suites that are not deletable are kept without notice.
    if (!suite.isDeletable()) {
      return;
    }

    // File deletion errors are ignored, so the suite leaves the list even if its files remain.
    try
    {
      String folderName = suite.getProperty("_Wig_Folder_Name");

      ResourceLoader.deleteRecursive(suite.getInstallFolder());
      ResourceLoader.delete(getWadPath(folderName));
    }
    catch (IOException e)
    {
    }

    String id = suite.getProperty("Widget-Id");
    int index = this.suites.indexOf(suite);
    if (index != -1) {
      String[] keyValues = { id, "" + index };

      StatsLogger.logEventWithValues("14", keyValues);
    }
    this.suites.removeElement(suite);
    // A failed save here propagates to the caller, unlike in moveSuite.
    saveSuiteList();
  }

  public final Installer createInstaller() {
    return new WidgetInstaller(this);
  }

  public final void setCurrentSuite(WidgetSuite suite) {
    this.currentSuite = suite;
  }

  public final WidgetSuite getCurrentSuite() {
    return this.currentSuite;
  }

  /**
   * Replaces the suite with the same Widget-Id in place, keeping its position. It returns null and
   * changes nothing when the descriptor has no Widget-Id or no listed suite matches; it never
   * adds.
   */
  final WidgetSuite updateSuite(PropertyTable descriptor, String folderName) throws IOException {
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
      if (id.equals(suite.getProperty("Widget-Id"))) {
        WidgetSuite updatedSuite = new WidgetSuite(descriptor, folderName);
        this.suites.setElementAt(updatedSuite, i);
        return updatedSuite;
      }
    }

    return null;
  }

  /**
   * Appends at the end; the logged index is the list size before adding, so it is "3" when 3
   * suites exist.
   */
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
    String[] keyValues = { id, "" + index };

    StatsLogger.logEventWithValues("13", keyValues);
    this.suites.addElement(s);
    saveSuiteList();
    return s;
  }

  /**
   * null means the kernel root "/"; "news" gives "/widgets/news/".
   */
  static String getWidgetPath(String folderName)
  {
    if (folderName == null) {
      return "/";
    }
    return widgetRoot + folderName + "/";
  }

  /**
   * null gives "/kernel.wad"; "news" gives "/widgets/wads/news.wad".
   */
  static String getWadPath(String folderName)
  {
    if (folderName == null) {
      return kernelWadPath;
    }
    return wadDirectory + folderName + ".wad";
  }

  /**
   * Reads a suite's descriptor properties from its wad file as UTF-8; the stream is always closed,
   * and close errors are ignored.
   */
  private static PropertyTable loadDescriptor(String folderName)
  {
    PropertyTable descTable = new PropertyTable((byte) 0);
    InputStream stream = ResourceLoader.openInput(getWadPath(folderName));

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

  /**
   * Returns trimmed folder names in file order, skipping blank lines; a missing list file gives an
   * empty list.
   */
  private static Vector readSuiteList() throws IOException
  {
    Vector names = new Vector(1, 1);
    LineReader reader = null;
    try
    {
      reader = ResourceLoader.openReader(wadListPath, "UTF-8");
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

  /**
   * Writes each suite's _Wig_Folder_Name on its own line in list order, which readSuiteList reads
   * back; close errors are ignored.
   */
  private void saveSuiteList() throws IOException
  {
    LineWriter writer = ResourceLoader.openWriter(wadListPath, "UTF-8");

    try
    {
      Enumeration e = getSuites();

      while (e.hasMoreElements()) {
        WidgetSuite suite = (WidgetSuite)e.nextElement();
        writer.write(suite.getProperty("_Wig_Folder_Name"));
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
