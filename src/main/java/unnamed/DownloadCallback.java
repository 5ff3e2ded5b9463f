package unnamed;

/**
 * The callbacks of a suite download: progress goes to the download listener, the outcome to the
 * status handler as (code value).
 */
final class DownloadCallback {
    final ProgressCallback progress;
    private final Procedure statusHandler;
    private final Environment topLevel;

    DownloadCallback(Procedure downloadListener, Procedure statusHandler, Environment topLevel) {
        // Progress goes to the listener through its own callback, built with the same top-level
        // environment.
        this.progress = new ProgressCallback(downloadListener, topLevel);
        this.statusHandler = statusHandler;
        this.topLevel = topLevel;
    }

    void handleError(int code, Exception ex) {
        // Errors reach the status handler like results, with the exception as the value.
        report(code, ex);
    }

    /**
     * Runs the status handler under the UI lock, since downloads run on their own thread. Its
     * errors are only logged.
     */
    void report(int code, Object value) {
        // Without a status handler the outcome is dropped.
        if (statusHandler != null) {
            App.setThreadLock(true);
            try {
                statusHandler.funcall(new Object[] { new Integer(code), value }, topLevel);
            } catch (Throwable t) {
                Log.error(t);
            } finally {
                App.setThreadLock(false);
            }
        }
    }
}
