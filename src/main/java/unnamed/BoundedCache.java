package unnamed;

/**
 * A {@link LruCache} that does nothing with removed items.
 *
 */
final class BoundedCache extends LruCache
{

   /**
    * maximumBytes is passed to LruCache as its size bound.
    */
   BoundedCache(int maximumBytes)
   {
      super(maximumBytes);
   }

   /**
    * User callback for each element that is removed.
    */
   protected void entryRemoved(Object removed)
   {
   }

}
