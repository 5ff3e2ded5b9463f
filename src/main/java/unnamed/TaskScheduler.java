package unnamed;

public final class TaskScheduler {
	public int maxPriority = 0;
	public SyncQueue[] queues;
	public LoaderThread[] workers;
	public boolean running = false;

	public TaskScheduler() {
		this("Scheduler");
	}

	private TaskScheduler(String name) {
		this(name, 1, 1);
	}

	/**
	 * Priorities run from 0 to priorities minus 1, with the highest index served first; a priority
	 * outside that range throws when scheduled.
	 */
	public TaskScheduler(String name, int priorities, int threads) {
		this.maxPriority = priorities - 1;
		this.queues = new SyncQueue[priorities];
		for (int i = 0; i < priorities; i++) {
			this.queues[i] = new SyncQueue();
		}
		this.workers = new LoaderThread[threads];
		for (int i = 0; i < this.workers.length; i++) {
			this.workers[i] = new LoaderThread(this);
		}
	}

	// Queues a task, starting the worker threads on first use.
	public final void schedule(Runnable task, int priority) {
		// The first schedule, or the first one after running was cleared, starts a fresh thread
		// for each worker.
		synchronized (this) {
			if (!this.running) { // no running threads
				this.running = true;
				for (int i = 0; i < this.workers.length; i++) {
					LoaderThread t = this.workers[i];
					t.stopped = false;
					t.thread = new Thread(t);
					t.thread.start();
				} // end of for
			} // end of if
			queues[priority].push(task);
			this.notify();
		}
	}

	final Runnable takeTask() {
		synchronized (this) {
			// Blocks until a task arrives; returns null only once running is false, which tells
			// the worker to stop.
			while (this.running) { // until the loader gets shut down
				for (int i = maxPriority; i >= 0; i--) {
					if (!queues[i].isEmpty()) {
						return (Runnable) queues[i].pop();
					} // end of if
				} // end of for
				// The queue is empty right now, sleep.
				try {
					this.wait(); // blocks the thread
				} catch (InterruptedException e) {
					// An interrupt just rechecks running and the queues.
					continue;
				}
			}
			return null;
		}
	}
}
