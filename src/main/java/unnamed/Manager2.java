package unnamed;

import java.util.Hashtable;

/**
 * Base class for managers registered by namespace.
 *
 */

public abstract class Manager2
{
   /**
    * Maps a namespace string to its Manager2. Hashtable synchronizes each call.
    */
   private static final Hashtable registry;

   static
   {
      registry = new Hashtable ();
      String systemPackage = "unnamed.WidgetRegistry"; // loads the class so its static initialiser runs.
      try
      {
         // Only loads the named class so its static initialiser can run. A failure is logged and
         // not rethrown.
         Class.forName (systemPackage);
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
    * Registers a manager object with a namespace.
    */
   public static void register (Manager2 manager, String namespace)
   {
      // A second registration for the same namespace replaces the first manager.
      registry.put (namespace, manager);
      ContentType.register (namespace);
   }

   /**
    * Finds the manager for a given namespace.
    */
   public static Manager2 lookup (String namespace)
   {
      if (registry.containsKey (namespace))
         return (Manager2)registry.get (namespace);
      // An unknown namespace is an error rather than a null result.
      throw new IllegalArgumentException ("No manager for " + namespace);
   }

}
