package unnamed;

/** Continuation state for a suspending call on {@link SuspendFunction}. */
public final class SuspendCallContinuation extends BaseContinuation {
    public final SuspendFunction owner;

    public Object result;

    public int state;

    public SuspendCallContinuation(SuspendFunction owner, Dispatcher completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public Object invokeSuspend(Object result) {
        this.result = result;
        // Mark the call as being resumed
        this.state |= (-2147483647 - 1);
        return owner.run(null, this);
    }
}
