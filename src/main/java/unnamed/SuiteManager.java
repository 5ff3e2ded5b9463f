package unnamed;

import java.util.Hashtable;

/**
 * Base class for suite managers registered by descriptor content type.
 *
 */

public abstract class SuiteManager
{
   /**
    * Maps a content type to its SuiteManager. Hashtable synchronizes each call.
    */
   private static final Hashtable registry;

   /**
    * The registry is created before the class below is loaded, so registrations made during that
    * load find it.
    */
   static
   {
      registry = new Hashtable ();
      String className = "unnamed.WidgetRegistry"; // loads the class so its static initialiser runs.
      try
      {
         // Only loads the named class so its static initialiser can run. A failure is logged and
         // not rethrown.
         Class.forName (className);
      }
      catch (ClassNotFoundException ex)
      {
         Log.error (ex);
      }
   }

   /**
    * Returns a new installer of this manager.
    */
   public abstract Installer createInstaller ();

   /**
    * Registers a manager object with a content type.
    */
   public static void register (SuiteManager manager, String contentType)
   {
      // A second registration for the same content type replaces the first manager.
      registry.put (contentType, manager);
      // The content type is registered here even when it replaces an earlier manager.
      ContentType.register (contentType);
   }

   /**
    * Finds the manager for a given content type.
    */
   public static SuiteManager lookup (String contentType)
   {
      // Entries are only ever put, never removed, so get cannot return null once containsKey
      // succeeds. A null content type makes Hashtable throw NullPointerException.
      if (registry.containsKey (contentType))
         return (SuiteManager)registry.get (contentType);
      // An unknown content type is an error rather than a null result.
      throw new IllegalArgumentException ("No manager for " + contentType);
   }

}
