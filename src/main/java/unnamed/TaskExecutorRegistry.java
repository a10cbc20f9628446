/*
 * Owns background work in one of two shapes chosen by constructor and stops it on close. The
 * no-argument form fills an EnumMap with one TaskExecutorStats per TaskType; the Handler form
 * holds two DelayedRunners with one-minute and five-minute periods.
 */
package unnamed;

import android.os.Handler;

import java.util.EnumMap;
import java.util.concurrent.Future;

public final class TaskExecutorRegistry implements AutoCloseable {
    public final Object primary;
    public final Object scheduler;
    // 0: primary holds one executor per task type; 1: primary and scheduler are delayed runners
    public final int kind;

    public TaskExecutorRegistry() {
        this.kind = 0;
        this.primary = new EnumMap(TaskType.class);
        // In kind 0 the scheduler is a ClockSupplier, not a DelayedRunner; close leaves it alone.
        this.scheduler = new ClockSupplier(1);
        for (TaskType taskType : TaskType.values()) {
            ((EnumMap) this.primary).put(taskType, new TaskExecutorStats(taskType));
        }
    }

    @Override
    public final void close() {
        // Any kind other than 0 reaches the default branch, which casts both fields to
        // DelayedRunner.
        switch (kind) {
            default: {
                ((DelayedRunner) this.primary).cancel();
                ((DelayedRunner) this.scheduler).cancel();
                break;
            }
            case 0: {
                for (TaskExecutorStats taskExecutorStats : ((EnumMap<TaskType, TaskExecutorStats>) primary).values()) {
                    // shutdownNow returns tasks that never started; those that are Futures are
                    // cancelled without interrupting, so anything waiting on them sees
                    // cancellation.
                    for (Runnable runnable : taskExecutorStats.executor.shutdownNow()) {
                        if (runnable instanceof Future) {
                            ((Future) runnable).cancel(false);
                        }
                    }
                }
            }
        }
    }


    public TaskExecutorRegistry(Handler handler, Config config, Config config2) {
        this.kind = 1;
        // 60000 ms is one minute; the scheduler below uses 300000 ms, five minutes.
        this.primary = new DelayedRunner(handler, config, 60000L, 60000L);
        this.scheduler = new DelayedRunner(handler, config2, 300000L, 300000L);
    }
}
