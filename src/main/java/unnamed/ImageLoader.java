package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads images and keeps them in a cache bounded by their estimated
 * size in bytes.
 * <p>
 * The decoder is chosen by the file extension of the URL.
 *
 */
public final class ImageLoader
{

   /** The cache of loaded images. */
   private final static LruCache cache = new BoundedCache(1024 * 1024);

   /**
    * Frees all cached images.
    */
   public final static void clearCache()
   {
      cache.clear();
   }

   /**
    * Decodes an image with the codec registered for its file extension.
    *
    *
    * @param url the location of the image.
    *
    * @return the image.
    */
   private final static Image decodeImage(String url)
   {
      Image image;
      InputStream is = ResourceLoader.openInput(url);
      try
      {
         String base = url;
         // The extension is taken only from the part before any '?'. For "a/b.PNG?x=1" it is
         // "png".
         int i, s = base.indexOf('?');
         if (s == -1)
            s = base.length();
         String extension;
         // With no dot, the extension is empty and the codec registry is asked for "".
         if ((i = base.lastIndexOf('.', s)) == -1)
            extension = "";
         else
            extension = base.substring(i + 1, s).toLowerCase();
         ImageCodec codec = ImageCodecRegistry.getCodec(extension);
         image = codec.decodeStream(is);
      }
      finally
      {
         // Closing is always attempted, and a failed close does not hide the decode result.
         try { is.close(); } catch (IOException ioe) { }
      }
      return image;
   }

   /**
    * Loads an image from an arbitrary location, clearing
    * caches and retrying once if the device runs out of memory.
    *
    *
    * @param url the location of the image.
    *
    * @return the image.
    *
    * @throws Exception if the image is still too large after clearing the caches.
    */
   private final static Image loadImageRetrying(String url) throws Exception
   {
      try
      {
         return decodeImage(url);
      }
      catch (OutOfMemoryError e)
      {
         Log.warn("Out of memory, clearing caches", e);
         // Clears all caches and collects garbage before one retry. A second OutOfMemoryError
         // becomes an Exception, so getCachedImage returns the default.
         cache.clear();
         FontCache.clearAll();
         App.collect();
         try // try again after collection.
         {
            return decodeImage(url);
         }
         catch (OutOfMemoryError er)
         {
            throw new Exception("Image is too large (out of memory)");
         }
      }
   }

   /**
    * Returns the given image from the image cache or loads and caches it.
    *
    *
    * @param url the URL of the file.
    *
    * @return the image or <tt>null</tt> if the image cannot
    *         be loaded.  If the image cannot be loaded the error
    *         is logged.
    */
   public static Image getImage(String url)
   {
      return getCachedImage(url, null, true);
   }

   /**
    * Returns the given image from the image cache or loads it as
    * required.
    *
    *
    * @param url the URL of the file.
    * @param def image to return if the image cannot be loaded.
    * @param cacheImage whether a newly loaded image is put in the cache.
    *
    * @return the image or <tt>def</tt> if the image cannot
    *         be loaded.  If the image cannot be loaded the error
    *         is logged.
    */
   public static Image getCachedImage(String url, Image def, boolean cacheImage)
   {
      Image downloaded;
      try
      {
         // Resolves and normalizes the URL first, so different spellings of the same resource
         // share one cache entry.
         url = ResourceLoader.resolvePath(url);
         url = ResourceLoader.translatePath(url);
         if ((downloaded = (Image)cache.get(url)) == null)
         {
            downloaded = loadImageRetrying(url);
            if (cacheImage)
               cache.put(url, downloaded, 3 * downloaded.getWidth() * downloaded.getHeight());
         }
         return downloaded;
      }
      catch (Exception e)
      {
         Log.error("Cannot load image " + url, e);
         return def;
      }
   }

   /**
    * Allocates and discards a small image three times, collecting
    * garbage before and after each allocation, and returns true if
    * free memory dropped by more than 1024 bytes in any of the tries.
    */
   public final static boolean freedEnoughMemory()
   {
      int freedMax = 0;
      Runtime runtime = Runtime.getRuntime();
      for(int i = 0; i < 3; i++)
      {
         App.collect();
         long freeBefore = runtime.freeMemory();
         // A 32×32 image, 1024 pixels, is created and dropped immediately. Only the change in free
         // memory is measured.
         Image.createRGBImage(new int[1024], 32, 32, false);
         App.collect();
         long freeAfter = runtime.freeMemory();
         if (freeBefore - freeAfter > freedMax)
            freedMax = (int)(freeBefore - freeAfter);
      }
      // Values of 1024 or less count as not enough.
      if (freedMax > 1024)
         return true;
      return false;
   }

   /**
    * Do not create instances.
    */
   private ImageLoader()
   {
   }

}
