package unnamed;

/**
 * Automatic CQ polling as read at one moment. stamp changes with every change of the polling
 * state, so a plan built from one snapshot can be checked against a later one; deadline is when
 * the current poll ends (0 when not polling).
 */
public final class PollState {
    public final boolean enabled;
    public final boolean polling;
    public final long stamp;
    public final long deadline;

    public PollState(boolean enabled, boolean polling, long stamp, long deadline) {
        this.enabled = enabled;
        this.polling = enabled && polling;
        this.stamp = stamp;
        this.deadline = this.polling ? deadline : 0L;
    }
}
