package unnamed;

/**
 * Queues tasks for execution.
 *
 */
public final class TaskQueue {
  /**
   * Task scheduler.
   */
  private static final TaskScheduler queue = new TaskScheduler();
  
  /**
   * Creates a new `TaskQueue`.
   */
  private TaskQueue() {
  }

  /**
   * Queues work.
   * 
   * @param task work to execute
   */
  public static void submit(RunnableTask task) {
    // A delay of 0 queues the task for the earliest run; every task shares one scheduler.
    queue.schedule(task, 0);
  }
}
