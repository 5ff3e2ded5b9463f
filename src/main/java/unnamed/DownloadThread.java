/*
 * Runs one suite download on its own thread: it fetches the archive URL named by the descriptor,
 * installs from that stream with progress reporting, and then reports the outcome both to the
 * remote server and to the callback. Code 900 means success and 902 means install returned null; a
 * thrown failure gives 901, 903 or 907.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * Downloads and installs the archive of a suite descriptor, then sends the install notification.
 */
final class DownloadThread extends Thread {
    private final RemoteDocument document;
    private final DownloadCallback callback;

    DownloadThread(RemoteDocument document, DownloadCallback callback) {
        this.document = document;
        this.callback = callback;
    }

    public void run() {
        HttpConnection c = null;
        try {
            c = HttpClient.get(null, document.descriptor.getWarUrl());
            WidgetSuite suite = document.descriptor.install(c.openInputStream(), callback.progress);
            document.notifyRemote(suite != null ? "900 Success" : "902 User Cancelled");
            callback.report(suite != null ? 900 : 902, suite);
        } catch (Exception e) {
            int code = e instanceof IOException ? 903 : 907;
            try {
                // Any missing space overrides the failure code with 901. If that query itself
                // fails, the earlier code stays.
                if (document.descriptor.getMissingSpace() > 0) code = 901;
            } catch (IOException ignored) {
            }
            document.notifyRemote(code == 901 ? "901 Insufficient Memory"
                    : code == 903 ? "903 Loss of Service" : "907 Invalid JAR");
            RemoteDocument.reportError(callback, code, e);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
