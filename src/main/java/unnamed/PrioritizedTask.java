/*
 * Wraps a decode job with a sequence number so queued jobs can be ordered, and runs a job by
 * handing it to its consumer. Ordering puts jobs outside the EARLY stage first, then lower
 * priority values, then lower sequence numbers.
 */
package unnamed;

public final class PrioritizedTask implements Runnable, Comparable {

    public final ActionConsumer3 consumer;
    public final long sequence;

    public final DecodeJob task;

    public PrioritizedTask(DecodeJob task, long sequence, ActionConsumer3 consumer) {
        this.task = task;
        this.sequence = sequence;
        this.consumer = consumer;
    }

    public final int compareWith(PrioritizedTask other) {
        DecodeJob decodeJob = this.task;
        // The expression maps EARLY to 1 and any other stage to 0, so jobs not in the EARLY stage
        // sort first.
        int compare = Integer.compare((decodeJob.stage != SlotKind.EARLY ? 1 : 0) ^ 1, (other.task.stage != SlotKind.EARLY ? 1 : 0) ^ 1);
        if (compare != 0) {
            return compare;
        }
        int compare2 = Long.compare(decodeJob.priority, other.task.priority);
        // Ties go to the smaller priority value, then to the smaller sequence number.
        return compare2 != 0 ? compare2 : Long.compare(this.sequence, other.sequence);
    }

    @Override // java.lang.Comparable
    public final int compareTo(Object o) {
        // The cast makes a comparison with any other type throw ClassCastException.
        return compareWith((PrioritizedTask) o);
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.consumer.accept(this.task);
    }
}
