package unnamed;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Runs on the work manager's main executor when a started worker's future completes (kind 8):
 * the worker leaves the processor's running set if it is still the one registered for its work
 * id, and every execution listener is told whether the work needs rescheduling. A future that
 * failed or was interrupted counts as needing a reschedule.
 */
public final class NwsAlertTask implements Runnable {
    public final TaskExecutor processor;
    public final Future future;
    public final ContinuationInvoker worker;
    public final int kind;

    public NwsAlertTask(TaskExecutor processor, Future future, ContinuationInvoker worker, int kind) {
        this.processor = processor;
        this.future = future;
        this.worker = worker;
        this.kind = kind;
    }

    @Override
    public void run() {
        boolean needsReschedule;
        try {
            needsReschedule = Boolean.TRUE.equals(future.get());
        } catch (InterruptedException | ExecutionException e) {
            needsReschedule = true;
        }
        WorkGenerationalId id = new WorkGenerationalId(worker.workSpec.generation, worker.workSpecId);
        synchronized (processor.lock) {
            if (processor.findRunning(id.workSpecId) == worker) {
                processor.removeWorker(id.workSpecId);
            }
            TaggedLogger.get().debug(TaskExecutor.TAG, TaskExecutor.class.getSimpleName() + " " + id.workSpecId
                    + " executed; reschedule = " + needsReschedule);
            for (Callback listener : processor.listeners) {
                listener.onResult(id, needsReschedule);
            }
        }
    }
}
