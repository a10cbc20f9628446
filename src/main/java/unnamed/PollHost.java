package unnamed;

/**
 * The automatic CQ poll as the expected-TX-action check reads it: enabled, polling and the reply
 * deadline, with a stamp that moves on with every change.
 */
public final class PollHost {
    private PollState state = new PollState(false, false, 0L, 0L);

    public synchronized void update(boolean enabled, boolean polling, long deadline) {
        state = new PollState(enabled, polling, state.stamp + 1L, deadline);
    }

    public synchronized PollState pollState() {
        return state;
    }
}
