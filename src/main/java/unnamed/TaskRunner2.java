package unnamed;

/**
 * Queues tasks for execution.
 *
 */
public final class TaskRunner2 {
  /**
   * Task scheduler.
   */
  private static final TaskScheduler queue = new TaskScheduler();
  
  /**
   * Creates a new `TaskRunner2`.
   */
  private TaskRunner2() {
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
