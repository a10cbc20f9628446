package unnamed;

/**
 * A radio-state change run on the radio's transport thread (kind 6), so it is ordered with the
 * commands queued before it: the queue moves to state, with reason.
 */
public final class CommandCall implements CallableAction {
    public final RadioCommandQueue queue;
    public final ConnectionState state;
    public final String reason;
    public final int kind;

    public CommandCall(RadioCommandQueue queue, ConnectionState state, String reason, int kind) {
        this.queue = queue;
        this.state = state;
        this.reason = reason;
        this.kind = kind;
    }

    @Override
    public Object call() {
        queue.setState(state, reason);
        return null;
    }
}
