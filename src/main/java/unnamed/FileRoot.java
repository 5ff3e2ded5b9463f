/*
 * Works out a storage root once, at class load: the private file-connection directory with its
 * first eight characters dropped, or else a fixed path chosen by platform name prefix, or else
 * null.
 */
package unnamed;

public final class FileRoot {
    public static final String rootDir = computeRootDir();

    static String computeRootDir() {
        String root = System.getProperty("fileconn.dir.private");
        if (root != null) {
            return root.substring(8);
        } else {
            String platform = System.getProperty("microedition.platform");
            if (platform.startsWith("SonyEricsson")) {
                return "c:/other";
            } else if (platform.startsWith("Sun")) {
                return "root1";
            } else {
                return null;
            }
        }
    }
}
