/*
 * Scheduled item with a delay that runs its TimeoutTask when it fires; its string form appends the
 * task to the base description.
 */
package unnamed;

public final class TimedTaskEntry extends ScheduledItem {
    public final TimeoutTask task;

    public TimedTaskEntry(long delayMillis, TimeoutTask task) {
        super(delayMillis);
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.run();
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(this.task);
        return sb.toString();
    }
}
