package unnamed;

import java.util.Set;

/**
 * The launcher's stop step, run on the task executor: takes one run of a work generation out of
 * the processor and interrupts its execution with the stop reason. A regular stop only acts when
 * the processor still holds this very run token; a stop in the foreground removes whatever
 * execution runs under the id.
 */
public final class WorkStopTask implements Runnable {
    public final TaskExecutor processor;
    public final ContextHolder token;
    public final boolean stopInForeground;
    public final int reason;

    public WorkStopTask(TaskExecutor processor, ContextHolder token, boolean stopInForeground, int reason) {
        this.processor = processor;
        this.token = token;
        this.stopInForeground = stopInForeground;
        this.reason = reason;
    }

    @Override
    public void run() {
        String workSpecId = token.id.workSpecId;
        ContinuationInvoker worker;
        synchronized (processor.lock) {
            if (!stopInForeground) {
                Set runs = processor.workRuns.get(workSpecId);
                // A token of an earlier or later run must not stop the current one.
                if (runs == null || !runs.contains(token)) {
                    TaggedLogger.get().debug(TaskExecutor.TAG, "Ignored stopWork. No run for " + workSpecId);
                    return;
                }
            }
            worker = processor.removeWorker(workSpecId);
        }
        boolean stopped = TaskExecutor.interrupt(workSpecId, worker, reason);
        TaggedLogger.get().debug(TaskExecutor.TAG, "StopWorkRunnable for " + workSpecId + "; Processor.stopWork = " + stopped);
    }
}
