/*
 * Installs or updates a widget from its descriptor attributes and an archive stream. load stores
 * and checks the attributes; when an installed suite has the same Widget-Id, it switches to update
 * mode and reuses that suite's folder. install then unpacks the archive into the folder with a
 * WarExtractor, writes the attributes as a descriptor file and registers the suite with the
 * WidgetRegistry. cancel flags the running extractor and makes install return null; a failure or
 * late cancellation deletes the folder and the descriptor.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Enumeration;

/**
 * Installs a widget: unpacks the widget archive
 * and registers the widget afterwards.
 */
final class WidgetInstaller implements Installer {

   /**
    * When flags is non-zero, load rejects attributes that lack any of these keys.
    */
   private static final String[] REQUIRED_KEYS = {
      "Widget-Name",
      "Widget-Id",
      "Widget-Version",
      "Widget-Version-Id",
      "Widget-Vendor",
      "Widget-War-URL",
      "Widget-War-Size",
   };

   private WidgetRegistry store;

   private WarExtractor extractor;
   private boolean cancelled;
   private boolean finished;
   /**
    * Set when load finds an installed suite with the same Widget-Id; it selects updateSuite over
    * addSuite and skips the folder-name check.
    */
   private boolean installedBefore;

   private PropertyTable attributes;

   private String folderName;

   protected WidgetInstaller(final WidgetRegistry store) {
      this.store = store;
   }

   /**
    * With flags 0 nothing is checked and folderName stays null. Otherwise the Widget-Id becomes
    * the folder name, unless an installed suite with that id supplies its own folder.
    */
   public final void load(PropertyTable attributes, int flags) {
      this.attributes = attributes;
      folderName = (flags == 0)
          ? null
          : attributes.getProperty("Widget-Id");
      // Any failure while looking up installed suites is ignored, so the install is treated as
      // new.
      try {
         WidgetSuite suite = null;
         // get the existing suite that is updated (i.e. re-installed!)
         if (folderName != null) {
            String wid = this.attributes.getProperty("Widget-Id");
            for (Enumeration e=store.getSuites(); e.hasMoreElements(); ) {
               WidgetSuite ws = (WidgetSuite)e.nextElement();
               String swid = ws.getProperty("Widget-Id");
               if (wid.equals(swid)) {
                  suite = ws;
                  break;
               }
            }
         }
         if (suite != null) {
            // A suite that cannot be deleted keeps that status through the reinstall because
            // Widget-Deletable false is written into the new attributes.
            if (!suite.deletable) {
               attributes.put("Widget-Deletable", "false");
            }
            // mark as previously installed and use the same location
            installedBefore = true;
            folderName = suite.getProperty("_Wig_Folder_Name");
         }
      } catch(Exception e) {
      }
      if (flags != 0) {
         // check if all required keys are there
         for (int i = 0; i < REQUIRED_KEYS.length; i++) {
            String key = REQUIRED_KEYS[i];
            if (!this.attributes.containsKey(key)) {
               throw new ScriptError("Missing attribute: " + key);
            }
         }
         // the widget id names the folder the widget is unpacked to
         if (!installedBefore && !isRelativeFolder(folderName)) {
            throw new ScriptError("Invalid value: " + folderName);
         }
         // check if war size is valid
         String value = this.attributes.getProperty("Widget-War-Size");
         try {
            Integer.parseInt(value);
         } catch (NumberFormatException e) {
            throw new ScriptError("Invalid war size: " + value);
         }
         // Widget-1 needs at least four comma-separated fields
         String rect;
         if ((rect = this.attributes.getProperty("Widget-1")) == null || NinePatchImage.split(rect, ',').length < 4) {
            throw new ScriptError("Invalid value: " + rect);
         }
      }
   }

   /**
    * A war size of 5000 with 3000 free gives 2000; with 8000 free it gives 0.
    */
   public final int getMissingSpace() throws IOException {
      // Subtracts the free space from the war size, and clamps any negative result to 0.
      long missing = getWarSize() - ResourceLoader.availableSpace();
      return (missing > 0) ? (int)missing : 0;
   }

   public final String getWarUrl() {
      return attributes.getProperty("Widget-War-URL");
   }

   public final String getInstallNotifyUrl() {
      return attributes.getProperty("Widget-Install-Notify");
   }

   /**
    * Returns null when cancelled before the start or during the run; the extractor is held in a
    * field only while it runs, so cancel can reach it.
    */
   public final WidgetSuite install(final InputStream stream, final ProgressCallback progress) throws IOException {
      try {
         if (cancelled) {
            return null;
         }
         // unpack all files
         String prefix = WidgetRegistry.getWidgetPath(folderName);
         int size = getWarSize();
         extractor = new WarExtractor();
         extractor.extract(stream, size, prefix, progress);
         extractor = null;
         // store descriptor
         if (!cancelled) {
            // The descriptor holds a timestamp comment line, then one key=value line per
            // attribute, in UTF-8; errors on close are ignored.
            OutputStream os = ResourceLoader.openOutput(WidgetRegistry.getWadPath(folderName), false);
            try {
               OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
               LineWriter buf = new LineWriter(writer, (byte) 0);
               buf.write("#" + new Date().toString());
               buf.newLine();
               for (Enumeration e = attributes.keys(); e.hasMoreElements(); ) {
                  Object key = e.nextElement();
                  Object value = attributes.get(key);
                  buf.write(key + "=" + value);
                  buf.newLine();
               }
               buf.flush();
            } finally {
               try {
                  os.close();
               } catch (Exception e) {
               }
            }
         }
         // Marked finished together with the final cancelled check, under cancel()'s lock. A
         // cancel() after this point no longer changes the outcome and just reports the current
         // state.
         boolean stop;
         synchronized (this) {
            finished = true;
            stop = cancelled;
         }
         if (stop) {
            cleanup();
            return null;
         }
         // Update mode replaces the registered suite in its existing folder; otherwise a new suite
         // is added.
         if (installedBefore) {
            return store.updateSuite(attributes, folderName);
         } else {
            return store.addSuite(attributes, folderName);
         }
      } catch (ProgramError e) {
         // Any ProgramError or IOException deletes what lies under folderName before it is
         // rethrown; for an update that is the existing suite's folder.
         cleanup();
         throw e;
      } catch (IOException e) {
         cleanup();
         throw e;
      }
   }

   /**
    * After finishing, this reports whether the install was cancelled. Before that, it also stops a
    * running extraction through the extractor's flag.
    */
   public final synchronized boolean cancel() {
      if (finished) {
         return cancelled;
      }
      if (extractor != null) {
         extractor.cancelled = true;
      }
      cancelled = true;
      return true;
   }

   /**
    * Accepts only non-empty paths with no leading slash, no colon and no "." or ".." segment,
    * after backslashes become slashes. "w\\a" becomes "w/a" and passes, "a/../b" fails on its
    * second segment, and "/a" and "c:x" fail at once. Empty segments, as in "a//b", are allowed.
    */
   private static boolean isRelativeFolder(String name) {
      if (name == null || name.length() == 0) {
         return false;
      }
      String n = name.replace('\\', '/');
      if (n.charAt(0) == '/' || n.indexOf(':') != -1) {
         return false;
      }
      int start = 0;
      while (true) {
         int end = n.indexOf('/', start);
         if (end == -1) {
            end = n.length();
         }
         String seg = n.substring(start, end);
         if (seg.equals("..") || seg.equals(".")) {
            return false;
         }
         if (end == n.length()) {
            return true;
         }
         start = end + 1;
      }
   }

   /**
    * A missing or non-numeric size gives 0, since Integer.parseInt throws NumberFormatException
    * for null too.
    */
   private int getWarSize() {
      String value = attributes.getProperty("Widget-War-Size");
      try {
         return Integer.parseInt(value);
      } catch (NumberFormatException e) {
         return 0;
      }
   }

   /**
    * Each deletion catches and logs its own IOException, so the descriptor is still deleted when
    * deleting the folder fails; without a folder name nothing is done.
    */
   private void cleanup() {
      if (folderName != null) {
         try {
            ResourceLoader.deleteRecursive(WidgetRegistry.getWidgetPath(folderName));
         } catch (IOException e) {
            Log.error(e);
         }
         try {
            ResourceLoader.delete(WidgetRegistry.getWadPath(folderName));
         } catch (IOException e) {
            Log.error(e);
         }
      }
   }

} // class WidgetInstaller
