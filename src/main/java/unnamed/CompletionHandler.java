package unnamed;

/**
 * The onCancellation action of a resumption: runs when a resumed value is not delivered because
 * the continuation was cancelled meanwhile (for a mutex lock, the lock is released again).
 */
public final class CompletionHandler implements Invokable {
    public final int kind;
    public final Query action;
    /** Set once the action has run; ConditionSupplier kind 0 reads it. */
    public volatile boolean invoked;

    public CompletionHandler(int kind, Query action) {
        this.kind = kind;
        this.action = action;
    }

    /** Releases owner's lock when the waiter it was handed to is cancelled. */
    public CompletionHandler(Callback3 owner, ContinuationWrapper2 waiter) {
        this(1, new TaskDispatcher(owner, waiter));
    }

    @Override
    public Object invoke(Object cause) {
        try {
            return action.execute(cause);
        } finally {
            invoked = true;
        }
    }

    /** Whether the cancellation action has run. */
    public boolean isComplete() {
        return invoked;
    }
}
