package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.AlertType;

/**
 * Controls security policies.
 *
 */
public final class SecurityPolicy {
  /**
   * Internet access message.
   */
  private static final String securityMessage = LocaleProperties.getInstance().getProperty("MSG_HTTP_INFORMATION");

  /**
   * State of Internet permission;
   * <ul>
   * <li>`-1`: unknown
   * <li>`0`: deactivated
   * <li>`1`: authorized all
   * </ul>
   */
  private static int permissionState = -1;

  /**
   * Do not create an instance of `SecurityPolicy`.
   */
  private SecurityPolicy() {
  }
  
  /**
   * Checks if Internet access is authorized.
   * 
   * <p>Checks for a flag file granting blanket permission;
   * without it, asks the user and stores a positive
   * answer in that file.</p>
   * 
   * @return `true` if allowed
   */
  private static boolean isInternetAllowed() {
    // check existing permissions
    if (permissionState == -1) {
      // The decision is cached for the process. A refusal is not written anywhere, so the user is
      // asked again on the next run.
      boolean exists = false;
      try {
        // The file only has to exist; its contents are never read.
        if (exists = ResourceLoader.exists("/var/permissions.txt")) {
          permissionState = 1;
        }
      } catch (IOException ioe) {
        // A failed check counts as no file, so the user is asked.
        Log.error(ioe);
      }
      if (!exists) {
        // display warning
        if (!(exists = App.showConfirm(securityMessage, AlertType.INFO))) {
          permissionState = 0;
        } else {
          permissionState = 1;
          // Failing to write the file still grants access for this run.
          try {
            LineWriter writer;
            (writer =
                ResourceLoader.openWriter("/var/permissions.txt",
                    "UTF-8")).write("blanket");
            writer.close();
          } catch (IOException ioe) {
            Log.error(ioe);
          }
        }
      }
    }
    // permissionState is 0 or 1 here, never -1.
    return permissionState != 0;
  }

  /**
   * Checks whether access to a resource is allowed.
   * 
   * @param permission resource identifier
   * @throws SecurityException if check fails
   */
  public static void checkPermission(String permission) {
    checkPermission(permission, null);
  }

  /**
   * Checks whether access to a resource is allowed for
   * the provided object. The object provided is specialized,
   * as it only makes sense in the context of the calling
   * class.
   * 
   * @param permission resource identifier
   * @param parameter instance of payload
   * @throws SecurityException if check fails
   */
  public static void checkPermission(String permission, Object parameter) {
    // Permission names not listed below pass without any check.
    if ("com.solvarex.mobin.io.FileSystem.file.read".equals(permission) ||
        "com.solvarex.mobin.io.FileSystem.file.write".equals(permission)) {
      // File, API and object-creation permissions are refused whenever a current suite is set, and
      // granted when none is.
      if (WidgetRegistry.getInstance().getCurrentSuite() != null) {
        throw new SecurityException("Unauthorized file access (" + parameter + ")");
      }
    } else if ("com.solvarex.mobin.net.HttpClient.connect".equals(permission)) {
      // only checked when a message is available
      if ((securityMessage != null) && !isInternetAllowed()) {
        // Without a message, connections are never checked.
        throw new SecurityException("Unauthorized Internet access");
      }
    } else if ("com.solvarex.mobin.script.ScriptEngine.api.invoke".equals(permission)) {
      if (WidgetRegistry.getInstance().getCurrentSuite() != null) {
        throw new SecurityException("Unauthorized API invocation (" + parameter + ")");
      }
    } else if ("com.solvarex.mobin.lcdui.Factory.object.create".equals(permission)) {
      if (WidgetRegistry.getInstance().getCurrentSuite() != null) {
        throw new SecurityException("Unauthorized object type creation (" + parameter + ")");
      }
    }
  }
}
