package unnamed;

/**
 * The dependencies of the deferred QSO start (RuntimeServiceHub kind 10, scheduleDeferredStart):
 * the QSO recorder that holds the pending start and the selection, the operator session whose
 * transmitter and running task gate the start, and the queue manager that finds the queued
 * station. The fields stay Object because the reader casts each to its role.
 */
public final class IntervalBinding {
    public final Object recorder;
    public final Object operator;
    public final Object queue;

    public IntervalBinding(Object recorder, Object operator, Object queue) {
        this.recorder = recorder;
        this.operator = operator;
        this.queue = queue;
    }
}
