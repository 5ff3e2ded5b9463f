package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * A hierarchical resource loader.
 *
 * <p>Resources are read from and written to a list of resource providers. Relative paths are
 * resolved against the install folder of the currently running widget, and accesses outside the
 * allowed folders are checked against the security policy.</p>
 */

public final class ResourceLoader {

  /**
   * Providers of the hierarchical resources.
   */
  private static final Vector providers = new Vector(1, 1);

  /**
   * Hidden constructor.
   */

  private ResourceLoader() {
  }

  /**
   * Adds a resource provider to the search path of this resource container. <p>Providers are
   * searched in the order they were added.</p>
   */

  public static void addLoader(FileSystem provider) {
    // Order matters: earlier providers win for reads, writes and translations.
    providers.addElement(provider);
  }

  /**
   * Returns the free space in bytes available in this resource container.
   *
   * @return the free space in bytes
   */

  public static long availableSpace() throws IOException {
    long size = 0;
    for (int i = 0, n = providers.size(); i < n; i++) {
      // Sums over every provider, including those that the other calls skip through isRemote.
      size += ((FileSystem)providers.elementAt(i)).getAvailableSize();
    }
    return size;
  }

  /**
   * Returns the total storage size in bytes of this container.
   *
   * @return the total size in bytes
   */

  public static long totalSpace() throws IOException {
    long total = 0;
    for (int i = 0, n = providers.size(); i < n; i++) {
      total += ((FileSystem)providers.elementAt(i)).getTotalSize();
    }
    return total;
  }

  /**
   * Returns true, if the path is a URL, otherwise false.
   */

  public static boolean isUrl(String path) {
    if (path.indexOf("://") != -1) {
      return true;
    }
    return false;
  }

  /**
   * Tells whether a name is a folder path or lies inside it.
   */

  private static boolean isUnder(String name, String path) {
    // The "/" suffix keeps "/sharex" from counting as under "/share"; the folder itself counts.
    if (name.startsWith(path + "/") || name.equals(path)) {
      return true;
    }
    return false;
  }

  /**
   * Tells whether a name lies inside a folder path, excluding the folder itself.
   */

  private static boolean isStrictlyUnder(String name, String path) {
    // Excludes the folder itself and "folder/" with an empty name, so a write needs a name inside
    // it.
    if (name.startsWith(path + "/") && name.length() > path.length() + 1) {
      return true;
    }
    return false;
  }

  /**
   * Resolves the given path. If the path is relative, it's resolved to the install folder of the
   * currently executing widget. If path already is an absolute path, it's returned as is. If it's
   * a URL, then nothing is resolved.
   */

  public static String resolvePath(String path) {
    // The install folder must end with "/": "/apps/w/" plus "img.png" gives "/apps/w/img.png".
    // With no current suite, "/" is prefixed.
    if (path.startsWith("/")) {
      return path;
    } else if (isUrl(path)) {
      return path;
    }
    String installFolder = "/";
    WidgetSuite suite = WidgetRegistry.getInstance().getCurrentSuite();
    if (suite != null) installFolder = suite.getProperty("_Widget-Install-Folder");
    return installFolder + path;
  }

  /**
   * Expands the path to conform with the installation folder of the currently running widget,
   * and checks the permission to access it when it lies outside the allowed folders.
   *
   * @param path the given path
   * @param forRead <code>true</code> for read access, <code>false</code> for write access
   * @return the expanded path
   */

  private static String normalizePath(String path, boolean forRead) {
    String newPath = resolvePath(path);

    if (isUrl(newPath)) {
      return newPath;
    }
    // resolvePath yields an absolute path unless the result is a URL, provided the install folder
    // starts with "/".
    if (!newPath.startsWith("/")) {
      throw new RuntimeException("Implementation error");
    }
    // Dots are collapsed before the folder checks, so a path such as "/apps/w/../x" is checked as
    // "/x".
    newPath = collapseDots(newPath);

    WidgetSuite suite = WidgetRegistry.getInstance().getCurrentSuite();
    String base = "/";
    if (suite != null) {
      base = suite.getProperty("_Widget-Install-Folder");
    }
    // Drops the trailing "/" of the install folder, so "/apps/w/" becomes "/apps/w".
    base = base.substring(0, base.length() - 1);

    boolean allowed = false;
    if (forRead) {
      // Reads inside the install folder or the four shared folders pass; any other path goes to
      // the security policy.
      allowed = isUnder(newPath, base);
      allowed = allowed || (isUnder(newPath, "/fonts"));
      allowed = allowed || (isUnder(newPath, "/skins"));
      allowed = allowed || (isUnder(newPath, "/share"));
      allowed = allowed || (isUnder(newPath, "/var"));
      if (!allowed) {
        SecurityPolicy.checkPermission("com.solvarex.mobin.io.FileSystem.file.read", newPath);
      }
    } else {
      // Writes allow a narrower set: no /fonts or /skins, and never the folders themselves.
      allowed = isStrictlyUnder(newPath, base);
      allowed = allowed || (isStrictlyUnder(newPath, "/share"));
      allowed = allowed || (isStrictlyUnder(newPath, "/var"));
      if (!allowed) {
        SecurityPolicy.checkPermission("com.solvarex.mobin.io.FileSystem.file.write", newPath);
      }
    }
    return newPath;
  }

  /**
   * Removes the "." and ".." segments of an absolute path.
   */

  private static String collapseDots(String path) {
    Vector parts = new Vector();
    int len = path.length();
    int start = 1;
    // "<=" keeps a trailing empty segment, so "/a/" stays "/a/". ".." at the root is dropped:
    // "/a/./b/../c" gives "/a/c", and "/../x" gives "/x".
    while (start <= len) {
      int end = path.indexOf('/', start);
      if (end < 0) end = len;
      String part = path.substring(start, end);
      if (part.equals("..")) {
        if (!parts.isEmpty()) parts.removeElementAt(parts.size() - 1);
      } else if (!part.equals(".")) {
        parts.addElement(part);
      }
      start = end + 1;
    }
    StringBuffer out = new StringBuffer("/");
    for (int i = 0, n = parts.size(); i < n; i++) {
      if (i > 0) out.append('/');
      out.append((String)parts.elementAt(i));
    }
    return out.toString();
  }

  /**
   * Checks if a resource exists in this resource container.
   *
   * @param name path to the resource
   * @return <code>true</code> if and only if a resource exists, <code>false</code> otherwise
   * @exception IOException thrown if any underlying provider fails.
   */

  public static boolean exists(String name) throws IOException {
    String path = normalizePath(name, true);
    for (int i = 0, n = providers.size(); i < n; i++) {
      FileSystem provider = (FileSystem)providers.elementAt(i);
      // Providers for which isRemote is true are skipped here and in delete, list and
      // openOutput, but not in openInput or translatePath.
      if (!provider.isRemote()) {
        if (provider.exists(path)) return true;
      }
    }
    return false;
  }

  /**
   * Checks if a file is a directory (i.e. it can be {@link #list listed}).
   */

  public static boolean isDirectory(String name) throws IOException {
    String path = normalizePath(name, true);
    for (int i = 0, n = providers.size(); i < n; i++) {
      FileSystem provider = (FileSystem)providers.elementAt(i);
      if (!provider.isRemote()) {
        if (provider.isDirectory(path)) return true;
      }
    }
    return false;
  }

  /**
   * Copies a resource into another location. If the destination is a directory, the source file
   * name is appended to it.
   */

  public static void copyFile(String source, String dest) throws IOException {
    String fileName;
    int pos;
    if (isDirectory(dest)) {
      // The last segment of the source, or of its URL path, is appended. copyFile("/a/b.txt",
      // "/d") writes "/d/b.txt".
      fileName = isUrl(source) ? new ParsedUrl(source).path : source;
      pos = fileName.lastIndexOf('/');
      if (!dest.endsWith("/")) dest += "/";
      dest += fileName.substring(pos+1);
    }
    InputStream input = openInput(source);
    OutputStream output = null;
    try {
      output = ResourceLoader.openOutput(dest, false);
    } finally {
      // The source is closed here only when the destination could not be opened.
      if (output == null) input.close();
    }
    App.copy(input, output);
  }

  /**
   * Deletes a resource from the underlying filesystem.
   */

  public static boolean delete(String _name) throws IOException {
    String name = normalizePath(_name, false);
    boolean result = false;
    for (int i = 0, n = providers.size(); i < n; i++) {
      FileSystem provider = (FileSystem)providers.elementAt(i);
      if (!provider.isRemote()) {
        // Every eligible provider is asked, with no early exit; the result is true if any of them
        // reported a deletion.
        result |= provider.delete(name);
      }
    }
    return result;
  }

  public static boolean deleteRecursive(String _name) throws IOException {
    String name = normalizePath(_name, false);
    boolean result = false;
    for (int i = 0, n = providers.size(); i < n; i++) {
      FileSystem provider = (FileSystem)providers.elementAt(i);
      if (!provider.isRemote()) {
        result |= provider.deleteDirectory(name);
      }
    }
    return result;
  }

  /*
   * Return List of all files in the given directory
   */
  public static String[] list(String _name) throws IOException {
    String name = normalizePath(_name, true);
    KeyCollection files = new ObjectSet();
    for (int i = 0, n = providers.size(); i < n; i++) {
      FileSystem provider = (FileSystem)providers.elementAt(i);
      if (!provider.isRemote()) {
        provider.list(name, files);
      }
    }
    return (String[])files.toArray(new String[files.size()]);
  }

  /**
   * Opens an input stream to read the contents of a resource.
   *
   * @param name path to the resource
   * @return an input stream which can be used to read the resource contents
   * @exception IllegalArgumentException thrown if all underlying providers fail with this exception
   * @exception MissingFileException thrown if no resource was found matching the path
   */

  public static InputStream openInput(String name) {
    try {

      // Normalize name

      String path = normalizePath(name, true);

      // Iterate resource providers

      int illegal = 0;

      for (int i = 0, n = providers.size(); i < n; i++) {
        try {
          // The first provider returning a stream wins. IllegalArgumentException and
          // MissingFileException move on to the next; other exceptions propagate.
          InputStream input = ((FileSystem)providers.elementAt(i)).openInput(path);

          // If provider is buffered, return its stream directly

          if (input instanceof ByteArrayInputStream) {
            // A ByteArrayInputStream is already in memory and needs no buffering.
            return input;
          }

          // Otherwise wrap it into our buffered delegating input

          return new DelegatingInputStream(input);
        }
        catch (IllegalArgumentException e) {

          // Capture any IllegalArgumentException so we report an accurate result if
          // all providers fail

          illegal++;
        }
        catch (MissingFileException e) {}
      }

      // All underlying providers have failed

      if (illegal == providers.size()) {
        // Only when every provider rejected the name; a mix of rejections and misses gives
        // MissingFileException. With no providers at all, 0 equals 0 and this branch is taken.
        throw new IllegalArgumentException("File name " + path + " is invalid");
      }

      throw new MissingFileException(path);
    }
    catch (Throwable t) {
      // Checked exceptions pass through unchanged even though no throws clause declares them.
      throw rethrow(t);
    }
  }

  /**
   * Opens an output stream to write the contents of a new resource.
   *
   * @param name the resource name
   * @param mustExist not used by this implementation
   * @return an output stream which can be used to write the resource contents
   * @exception IOException thrown if no provider can write the resource
   */

  public static OutputStream openOutput(String name, boolean mustExist) {
    try {

      // Normalize name

      String path = normalizePath(name, false);

      // Iterate resource providers

      for (int i = 0, n = providers.size(); i < n; i++) {
        FileSystem provider = (FileSystem)providers.elementAt(i);
        if (!provider.isRemote()) {
          // Only the first eligible provider is tried; if it fails, no other provider is asked.
          // mustExist is not forwarded.
          OutputStream output = provider.openOutput(path, false);

          // If provider is buffered, return its stream directly,
          // otherwise wrap into buffered delegating output

          if (output instanceof ByteArrayOutputStream) return output;

          return new WrappingOutputStream(output);
        }
      }

      // Reached when every provider is skipped or none exist; the IOException escapes unchecked
      // through rethrow.
      throw new IOException(new StringBuffer()
         .append("Cannot create file ").append(path)
         .append(" (file system is remote or missing)")
         .toString());
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Opens a character reader to read the contents of a resource.
   *
   * @param path path to the resource
   * @param encoding the character encoding
   * @return a reader which can be used to read the resource contents
   * @exception MissingFileException thrown if no resource was found matching the path
   */

  public static LineReader openReader(String path, String encoding) {

    // Use the built-in decoders where possible

    if (encoding.equals("UTF-8") || encoding.equals("utf-8")) {
      // Only these exact spellings use the built-in decoders; "Utf-8" goes to the platform reader.
      return new Utf8InputReader(openInput(path));
    }else if (encoding.equals("ISO-8859-1") || encoding.equals("iso-8859-1")) {
      return new StreamReader(openInput(path));
    }

    // Otherwise wrap a platform stream reader around our input

    try {
      return new LineReader(new InputStreamReader(openInput(path), encoding), (byte) 0);
    }
    catch (UnsupportedEncodingException e) {
      // Escapes unchecked, although the signature declares nothing.
      throw rethrow(e);
    }
  }

  /**
   * Opens a character writer to write the contents of a new resource.
   *
   * @param path the resource name
   * @param encoding the character encoding
   * @return a writer which can be used to write the resource contents
   * @exception UnsupportedEncodingException thrown if the specified encoding is not supported
   */

  public static LineWriter openWriter(String path, String encoding)
    throws UnsupportedEncodingException {

    // Use the built-in encoders where possible

    if (encoding.equals("UTF-8") || encoding.equals("utf-8")) {
      return new Utf8Writer(openOutput(path, false));
    }
    else if (encoding.equals("ISO-8859-1") || encoding.equals("iso-8859-1")) {
      return new AsciiWriter(openOutput(path, false));
    }

    // Otherwise wrap a platform stream writer around our output

    try {
      return new LineWriter(new OutputStreamWriter(openOutput(path, false), encoding), (byte) 0);
    }
    catch (UnsupportedEncodingException e) {
      throw e;
    }
  }

  /**
   * Translates an input path through the resource providers.
   *
   * <p>The first non-null translation is returned; if no provider translates the path,
   * it is returned unchanged.</p>
   *
   * @param path the path to translate
   * @return the path after translation
   */

  public static String translatePath(String path) throws IOException {
    for (int i = 0, n = providers.size(); i < n; i++) {
      // Asks every provider regardless of isRemote.
      String translationResult = ((FileSystem)providers.elementAt(i)).translatePath(path);
      if (translationResult != null) return translationResult;
    }
    return path;
  }

  /**
   * Removes and closes all resource providers.
   */

  public static void clear() {
    // Walks backwards so removals do not shift unvisited indexes; the last added is handled first.
    // A flush failure is logged, the provider stays removed, and the loop goes on.
    for (int i = providers.size() - 1; i >= 0; i--) {
      try {
        FileSystem provider = (FileSystem)providers.elementAt(i);
        providers.removeElement(provider);
        provider.flush();
      } catch (IOException ioe) {
        Log.error(ioe);
      }
    }
  }

  /**
   * Rethrows any throwable without requiring it to be declared.
   */

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call sites, so checked exceptions escape
    // undeclared. The return type lets callers write "throw rethrow(t)" to end the method.
    throw (T) thrown;
  }
}
