package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Installs a suite from its descriptor and archive.
 */
public interface Installer {
    void load(PropertyTable attributes, int flags);
    int getMissingSpace() throws IOException;
    String getWarUrl();
    String getInstallNotifyUrl();
    /**
     * Takes the archive as a stream and reports progress through the callback while installing.
     */
    WidgetSuite install(InputStream stream, ProgressCallback progress) throws IOException;
    boolean cancel();
}
