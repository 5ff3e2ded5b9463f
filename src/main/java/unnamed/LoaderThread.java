/*
 * Worker loop that runs tasks taken from a TaskScheduler until stopped is set or takeTask returns
 * null, logging any task failure and continuing.
 */
package unnamed;

public final class LoaderThread implements Runnable {
    public Thread thread;
    public boolean stopped;
    private final TaskScheduler queue;

    public LoaderThread(TaskScheduler queue) {
        this.queue = queue;
        this.thread = null;
        // Starts stopped, so run returns at once unless stopped is cleared before the thread runs.
        this.stopped = true;
    }

    public final void run() {
        while (!stopped) {
            Runnable task;
            try {
                if ((task = this.queue.takeTask()) == null) {
                    return;
                }
                task.run();
            } catch (Throwable th) {
                Log.error(th);
            }
            Thread.yield();
        }
    }
}
