package unnamed;

import java.util.Vector;

/**
 * List of registered listeners that are notified of events.
 */
public final class Listeners {

   private Listeners() {
   }

   /**
    * Associated list of registered listeners.
    * The list is initialized with a capacity of one element.
    */
   private static final Vector listeners = new Vector(1);

   /** Registers a listener unless it is already registered. */
   public static void add(Listener listener) {
      if (!listeners.contains(listener)) {
         listeners.addElement(listener);
      }
   }

   /** Unregisters a listener. */
   public static void remove(Listener listener) {
      listeners.removeElement(listener);
   }

   /** Unregisters all listeners. */
   public static void clear() {
      listeners.removeAllElements();
   }

   /**
    * Passes the event to all registered listeners.
    * Listeners that do not handle the event are
    * removed from this store.
    */
   static void dispatch(final int elapsedMs) {
      Listener listener;
      // The loop runs from the end so that removing the current listener does not shift elements
      // that have not been visited yet.
      for (int i=listeners.size(); --i>=0; ) {
         listener = (Listener)listeners.elementAt(i);
         if (!listener.tick(elapsedMs)) {
            remove(listener);
         }
      }
   }

}
