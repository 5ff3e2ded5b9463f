package unnamed;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class AdvertStore
  implements FileSystem
{
  /**
   * Base server URL, read once at class load; buildAdvertUrl fails with an IOException while it is
   * unset.
   */
  private static final String advertServerUrl = App.getProperty("ADVERT_SERVER_URL");
  /**
   * Prefix of every advert id, "1" when the property is absent.
   */
  private static final String packageId = App.getPropertyOrDefault("MR-Package-Id", "1");
  /**
   * Shared by all instances; maps a request URL, with &log=0 already removed, to its CacheEntry.
   */
  private static final Hashtable cache = new Hashtable();

  /**
   * Reports remote storage; the size and existence queries below report nothing stored locally,
   * giving 0 bytes and false.
   */
  public final boolean isRemote() {
    return true;
  }

  public final long getTotalSize() {
    return 0L;
  }

  public final long getAvailableSize() {
    return 0L;
  }

  public final boolean exists(String path) {
    return false;
  }

  public final boolean isDirectory(String path) {
    return false;
  }

  public final boolean delete(String path) {
    throw new RuntimeException("Unsupported operation");
  }

  public final boolean deleteDirectory(String path) {
    throw new RuntimeException("Unsupported operation");
  }

  public final void list(String path, KeyCollection listing) {
    throw new RuntimeException("Unsupported operation");
  }

  /**
   * For an index other than 1 the caller gets whatever is cached, which is null if no index-1
   * request came first; resolveAdvert turns that null into MissingFileException.
   */
  private static CacheEntry getCacheEntry(String url, int index)
    throws EOFException
  {
    CacheEntry entry = (CacheEntry)cache.get(url);

    // only a request for the first advert refreshes a missing or expired entry
    if (index == 1) {
      if ((entry == null) || (entry.expires <= App.currentTimeMillis())) {
        cache.put(url, entry = new CacheEntry(url));
      }
    }

    return entry;
  }

  /**
   * Example: with package id "1", a parsed path "/banner", a current suite whose Widget-Id is "42"
   * and query "x=1", the result is ADVERT_SERVER_URL + "?ad=1-42-banner&x=1". A path "/7" starts
   * with a digit and skips the suite part, giving "?ad=1-7".
   */
  private static String buildAdvertUrl(String url) {
    try {
      ParsedUrl parsed = new ParsedUrl(url);
      String serverUrl = advertServerUrl;

      if (advertServerUrl == null)
      {
        throw new IOException("Missing property 'ADVERT_SERVER_URL'");
      }

      String id = parsed.path.substring(1);

      // Empty or non-numeric names are scoped to the current suite; with no current suite the name
      // is used bare.
      if ((id.length() == 0) || (!Character.isDigit(id.charAt(0)))) {
        WidgetSuite currentSuite = WidgetRegistry.getInstance().getCurrentSuite();
        if (currentSuite != null) {
          id = currentSuite.getProperty("Widget-Id") + "-" + id;
        }

      }

      id = packageId + "-" + id;

      serverUrl = serverUrl + "?ad=" + id;

      String fullUrl = serverUrl;
      String query;
      if ((query = parsed.query) != null) {
        fullUrl = fullUrl + "&" + query;
      }

      return fullUrl;
    } catch (Throwable e) {
      // Any failure, including the checked IOException above, is rethrown unchanged even though
      // this method declares no exceptions.
      throw AdvertStore.<RuntimeException>sneakyThrow(e);
    }
  }

  private static int parseIndex(String url) {
    try {
      int index = url.indexOf('#');

      return index == -1 ? 1 : Integer.parseInt(url.substring(index + 1));
    }
    catch (NumberFormatException e) {
    }
    throw new IllegalArgumentException("URL " + url + " is invalid");
  }

  private static String resolveAdvert(String url)
    throws EOFException, MissingFileException
  {
    String serverUrl = buildAdvertUrl(url);
    int index = parseIndex(url);
    boolean log = true;

    // &log=0 is removed before the cache lookup, so logged and unlogged requests share one entry.
    int logIndex = serverUrl.indexOf("&log=0");
    if (logIndex == -1) {
      log = true;
    }
    else {
      serverUrl = NinePatchImage.replaceAll(serverUrl, "&log=0", "");

      log = false;
    }

    CacheEntry entry = getCacheEntry(serverUrl, index);

    // With 3 image URLs, index 4 or index 0 throws MissingFileException.
    if ((entry == null) || (index < 1) || (index > entry.imageUrls.size())) {
      throw new MissingFileException(url);
    }

    String clientUrl = (String)entry.imageUrls.elementAt(index - 1);
    // Clamping lets extra images reuse the last ad key: with 3 images and 2 keys, index 3 logs key
    // 2 with index "2". With no keys the index becomes 0, but logging is then skipped.
    index = Math.min(index, entry.adKeys.size());

    if ((entry.adKeys.size() > 0) && (log)) {
      String value = (String)entry.adKeys.elementAt(index - 1);

      String[] keyValues = { value, "" + index };

      StatsLogger.logEventWithValues("20", keyValues);
    }

    return clientUrl.startsWith("file:///") ? clientUrl.substring(8) : clientUrl;
  }

  /**
   * Reads the cache only and never creates or refreshes an entry, so an advert or adtext request
   * for the same server URL must have run first.
   */
  private static String resolveAdLink(String url)
    throws MissingFileException
  {
    String serverUrl = buildAdvertUrl(url);
    int index = parseIndex(url);
    boolean log = true;

    int logIndex = serverUrl.indexOf("&log=0");
    if (logIndex == -1) {
      log = true;
    }
    else {
      serverUrl = NinePatchImage.replaceAll(serverUrl, "&log=0", "");

      log = false;
    }

    CacheEntry entry = (CacheEntry)cache.get(serverUrl);

    if ((entry == null) || (index < 1) || (entry.links.size() == 0)) {
      throw new MissingFileException(url);
    }

    // Indexes past the end reuse the last link; index 5 with 2 links returns link 2.
    String clientUrl = (String)entry.links.elementAt(Math.min(index, entry.links.size()) - 1);

    // Event "21" is logged only for a non-empty link, with the index clamped to the key count as
    // in resolveAdvert.
    if ((entry.adKeys.size() > 0) && (clientUrl.length() != 0) && (log)) {
      index = Math.min(index, entry.adKeys.size());

      String value = (String)entry.adKeys.elementAt(index - 1);

      String[] keyValues = { value, "" + index };

      StatsLogger.logEventWithValues("21", keyValues);
    }

    return clientUrl.startsWith("file:///") ? clientUrl.substring(8) : clientUrl;
  }

  public final InputStream openInput(String url)
    throws EOFException, UnsupportedEncodingException, MissingFileException
  {
    if (url.startsWith("advert:///")) {
      return ResourceLoader.openInput(resolveAdvert(url));
    }

    // adtext follows the same index, cache and logging rules as resolveAdvert, but checks the
    // index against the texts list.
    if (url.startsWith("adtext:///")) {
      String serverUrl = buildAdvertUrl(url);
      int index = parseIndex(url);
      boolean log = true;

      int logIndex = serverUrl.indexOf("&log=0");
      if (logIndex == -1) {
        log = true;
      }
      else {
        serverUrl = NinePatchImage.replaceAll(serverUrl, "&log=0", "");

        log = false;
      }

      CacheEntry entry = getCacheEntry(serverUrl, index);

      if ((entry == null) || (index < 1) || (index > entry.texts.size()))
        throw new MissingFileException(url);
      String jsonText = (String)entry.texts.elementAt(index - 1);

      index = Math.min(index, entry.adKeys.size());
      if ((entry.adKeys.size() > 0) && (log)) {
        String value = (String)entry.adKeys.elementAt(index - 1);

        String[] keyValues = { value, "" + index };

        StatsLogger.logEventWithValues("20", keyValues);
      }

      // the advert text is served as a quoted JSON string
      String jsonString = "\"" + NinePatchImage.escapeChars(jsonText, "\"", '\\') + "\"";

      // getBytes declares UnsupportedEncodingException, which is why openInput lists it.
      return new ByteArrayInputStream(jsonString.getBytes("UTF-8"));
    }

    if (url.startsWith("adlink:///")) {
      return ResourceLoader.openInput(resolveAdLink(url));
    }

    // Any other scheme is rejected.
    throw new IllegalArgumentException("URL " + url + " is invalid");
  }

  public final OutputStream openOutput(String path, boolean append) {
    throw new RuntimeException("Unsupported operation");
  }

  /**
   * Resolves advert and adlink URLs with the same stats logging as opening them; adtext and any
   * other URL give null.
   */
  public final String translatePath(String url)
    throws EOFException, MissingFileException
  {
    if (url.startsWith("advert:///")) {
      return resolveAdvert(url);
    }

    if (url.startsWith("adlink:///")) {
      return resolveAdLink(url);
    }

    return null;
  }

  public final void flush()
  {
  }

  // rethrows any exception, checked ones included, without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
