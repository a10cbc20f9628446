/*
 * Runs submitted commands one at a time on a delegate executor. execute queues each command
 * wrapped in a DispatchRunnable and starts dispatch only when no task is active. scheduleNext
 * hands the next queued task to the delegate and records it as activeTask.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public final class SerialExecutor2 implements Executor {
  public static final String TAG = TaggedLogger.tagFor("SerialExecutorImpl");

  /** Executor that actually processes the tasks. */
  public final Executor delegate;
  public final ArrayDeque<Runnable> tasks;
  public final Object lock;

  public Runnable activeTask;

  public SerialExecutor2(Executor executor) {
    delegate = executor;
    tasks = new ArrayDeque<>();
    lock = new Object();
  }

  /**
   * execute calls this while holding lock, which guards both tasks and activeTask.
   */
  public void scheduleNext() {
    if ((activeTask = tasks.poll()) != null) {
      try {
        delegate.execute(activeTask);
      } catch (Throwable e) {
        TaggedLogger.getInstance().errorWithCause(TAG, "Delegate executor failed to execute", e);
        activeTask = null;
        throw e;
      }
    }
  }

  @Override
  public void execute(final Runnable command) {
    synchronized (lock) {
      tasks.add(new DispatchRunnable(4, this, command, false));
      // Only a command that arrives when no task is active starts dispatch; later commands wait in
      // the queue.
      if (activeTask == null) {
        scheduleNext();
      }
    }
  }
}
