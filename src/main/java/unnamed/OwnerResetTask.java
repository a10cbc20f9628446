package unnamed;

/**
 * The radio owner's reset after an unplug, run on the radio state thread: the state machine drops
 * to DISCONNECTED with the unplug reason, so only a freshly validated radio can leave it.
 */
public final class OwnerResetTask implements Runnable {
    public final RadioStateMachine stateMachine;
    public final String reason;

    public OwnerResetTask(RadioStateMachine stateMachine, String reason) {
        this.stateMachine = stateMachine;
        this.reason = reason;
    }

    @Override
    public void run() {
        stateMachine.transition(ConnectionState.DISCONNECTED, reason);
    }
}
